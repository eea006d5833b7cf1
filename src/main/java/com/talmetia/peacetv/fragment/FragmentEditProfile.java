/*
 * Shows and edits the current user's profile. onCreateView fills the fields from the locally held
 * User at once, then fetches user data through a DataLoader with a network provider. When that
 * data arrives, the fields are refilled from User.get(). Saving copies the edited fields into the
 * local User, saves it, then sends them to the server asynchronously. onResponse, registered with
 * the shared RequestManager, confirms only a save request that returns response code 0. The
 * EventBus and response handler registrations made in onCreateView are both undone in
 * onDestroyView.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;
import com.talmetia.peacetv.network.NetworkDataProvider;
import com.talmetia.peacetv.utils.SettingsManager;
import com.talmetia.peacetv.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;
import org.skynetsoftware.snet.ToastUtility;

public class FragmentEditProfile extends FragmentMenuDetails implements View.OnClickListener, DataLoader.LoadListener<User>, ResponseHandler {

	private ScrollView svContent;
	private ProgressBar pbLoading;
	/**
	 * Created anew on each onCreateView call, with this fragment as its listener.
	 */
	private DataLoader<User> dataLoader;
	private EditText etUsername;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etEmail;
	private EditText etPhoneNumber;

	/**
	 * Creates new instance.
	 *
	 * @return new FragmentEditProfile instance
	 */
	public static FragmentEditProfile newInstance() {
		Bundle args = new Bundle();
		FragmentEditProfile fragment = new FragmentEditProfile();
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.layout_fragment_edit_profile, container, false);
		svContent = (ScrollView) view.findViewById(R.id.svContent);
		pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);

		etUsername = (EditText) view.findViewById(R.id.etUsername);
		etFirstName = (EditText) view.findViewById(R.id.etFirstName);
		etLastName = (EditText) view.findViewById(R.id.etLastName);
		etEmail = (EditText) view.findViewById(R.id.etEmail);
		etPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);

		// Filling from the local user first gives the form values before the network load
		// finishes.
		setUserData();

		view.findViewById(R.id.btnSave).setOnClickListener(this);

		//register eventbus
		EventBus.getDefault().register(this);

		// No MyRequestHandler is attached here, unlike the save request; the load reaches this
		// fragment through the DataLoader listener methods instead.
		MyRequest request = new MyRequest(null, Request.Method.GET, true);
		request.addUrlPart("getUserData");
		request.setCommonParams();
		// The session id serves both as the digest input and as the extsessionid parameter.
		request.setDigest(User.get().getSessionId());
		request.addParam("extsessionid", User.get().getSessionId());

		dataLoader = new AndroidDataLoader<>();
		NetworkDataProvider<User> provider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_GET_USER, getActivity());
		dataLoader.addProvider(provider);
		dataLoader.setListener(this);
		// Loading starts straight away; onLoadingFinished later shows svContent and hides
		// pbLoading.
		dataLoader.loadData();

		RequestManager.getInstance().addResponseHandler(this);
		return view;
	}

	private void setUserData() {
		// Always reads the shared User.get() instance, so the fields reflect whatever it holds at
		// call time, including edits saved in onClick.
		etUsername.setText(User.get().getUsername());
		etFirstName.setText(User.get().getFirstName());
		etLastName.setText(User.get().getLastName());
		etEmail.setText(User.get().getEmail());
		etPhoneNumber.setText(User.get().getPhoneNumber());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// unregister EventBus
		EventBus.getDefault().unregister(this);
		// Undoes both registrations from onCreateView, keeping them balanced if the view is
		// created again.
		RequestManager.getInstance().removeResponseHandler(this);
	}

	@Override
	public CharSequence title() {
		return getString(R.string.edit_personal_information);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSave) {
			// Only first name, last name, phone and email are copied from the form; etUsername is
			// never read, so edits to it are neither saved nor sent.
			User user = User.get();
			user.setFirstName(etFirstName.getText().toString());
			user.setLastName(etLastName.getText().toString());
			user.setPhoneNumber(etPhoneNumber.getText().toString());
			user.setEmail(etEmail.getText().toString());
			// The local user is saved before the request is sent, so it keeps the edits even when
			// the server does not return code 0.
			user.save();

			MyRequest request = new MyRequest(new MyRequestHandler(getActivity()), Request.Method.GET, true);
			request.addUrlPart("editUserDetails");
			request.setCommonParams();
			request.setDigest(User.get().getSessionId());

			request.addParam("extsessionid", User.get().getSessionId());
			request.addParam("email", user.getEmail());
			request.addParam("lastName", user.getLastName());
			request.addParam("firstName", user.getFirstName());
			request.addParam("phone", user.getPhoneNumber());
			// The avatar value is whatever Utils.getLastNumberFromString extracts from the stored
			// profile icon setting.
			request.addParam("avatar", Utils.getLastNumberFromString(SettingsManager.getProfileIcon()));

			// The result comes back through onResponse tagged with REQUEST_CODE_SAVE_USER.
			RequestManager.getInstance().executeAsync(request, MyRequestHandler.REQUEST_CODE_SAVE_USER);
		}
	}

	@Override
	public void onLoadingFinished(int status) {
		// The status is not checked, so the form is also shown after a failed load, still holding
		// the values set from the local user.
		svContent.setVisibility(View.VISIBLE);
		pbLoading.setVisibility(View.GONE);
	}

	@Override
	public void onDataLoaded(DataLoader.Result<User> result) {
		// The result argument is unused; the fields are refilled from User.get().
		setUserData();
	}

	@Override
	public void onLoadStarted() {

	}

	@Override
	public void onResponse(int requestCode, int responseCode, ResponseParser responseParser) {
		// Other request codes and nonzero response codes get no feedback here.
		if (requestCode == MyRequestHandler.REQUEST_CODE_SAVE_USER && responseCode == 0) {
			ToastUtility.showToast(App.get(), App.get().getString(R.string.profile_information_saved));
		}
	}
}
