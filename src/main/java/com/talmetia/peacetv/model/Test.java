package com.talmetia.peacetv.model;

/**
 * Entity of table "TEST" (TestDao): only its key.
 */
public class Test {

    private long id;

    /**
     * The key must be given at construction; there is no no-argument constructor.
     */
    public Test(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
