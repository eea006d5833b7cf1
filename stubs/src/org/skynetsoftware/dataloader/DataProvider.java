// Working replacement of org.skynetsoftware.dataloader's DataProvider, written from its callers: the same
// contract as DataLoader.DataProvider (a subtype of it, so either fits a loader).
package org.skynetsoftware.dataloader;

public interface DataProvider<T> extends DataLoader.DataProvider<T> {
}
