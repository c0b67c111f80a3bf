/*
 * Loads the list of voice recordings from a notification service and shows it in a ListView. When
 * the fragment becomes visible, it reads APNotify for the current school, takes the alternate URL
 * if it is set and well-formed (otherwise the primary URL) and runs testURLConnection to check
 * reachability off the main thread. That task's outcome decides whether ProcessVoiceList posts the
 * stored credentials to Documents.aspx and hands the raw response to listVoiceAdapter, or a
 * warning is shown. validateApNotifuUser posts the same credentials to Lists.aspx and treats any
 * reported exception as failure. The fields apNotify and isUrl are shared by the fragment and both
 * tasks.
 */
package com.ralnovel.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralnovel.activity.R;
import com.ralnovel.adapter.listVoiceAdapter;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.util.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class VoiceListFragment extends Fragment implements AdapterView.OnItemClickListener {

	ListView detailsList;
	ProgressDialog progressDialog;
	APNotify apNotify;
	Fragment voiceListFragment, msgfragement;
	RelativeLayout voiceListLayout;
	boolean deleted = true;
	/**
	 * Written by testURLConnection on its background thread and read in its onPostExecute.
	 */
	boolean isUrl = false;
	ProgressDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.voicelayout, container, false);
		detailsList = (ListView) view.findViewById(R.id.voiceList);
		voiceListLayout = (RelativeLayout) view
				.findViewById(R.id.voicelistlayout);
		return view;
	}

	public void dilogshow() {
		// The first show creates the dialog with "Loading Voice List..."; a later call re-shows a
		// hidden one with "Loading...". dilogHide nulls the field, so the next call creates a
		// fresh dialog.
		if (mDialog == null) {
			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage("Loading Voice List...");
			mDialog.setCancelable(false);
			mDialog.setIndeterminate(false);
			mDialog.show();
		} else if (!mDialog.isShowing()) {
			mDialog.setMessage("Loading...");
			mDialog.setCancelable(false);
			mDialog.setIndeterminate(false);
			mDialog.show();
		}
	}

	public void dilogHide() {
		if (mDialog != null) {
			mDialog.hide();
			mDialog = null;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			((Button) getActivity().findViewById(R.id.btnBack))
					.setVisibility(View.VISIBLE);
			((Button) getActivity().findViewById(R.id.btnBackMessage))
					.setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnSkiptoRecipients))
					.setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnSendMsg))
					.setVisibility(View.GONE);
			apNotify = APNotify.getAPDetails(getActivity(),
					Utility.getCurrentSchoolId(getActivity()));
			// The alternate URL takes precedence: when it is set but fails checkURL, neither the
			// primary URL is tried nor an alert shown. The alert only appears here when both URLs
			// are null.
			if (apNotify.getAltUrl() != null) {
				boolean isUrl = checkURL(apNotify.getAltUrl());
				if (isUrl) {
					isConnectedToServer(apNotify.getAltUrl());
				}
			} else if (apNotify.getPrimaryUrl() != null) {
				isConnectedToServer(apNotify.getPrimaryUrl());
			} else {
				alertVoiceList();
			}
		}
	}

	public static boolean checkURL(CharSequence input) {
		// Null or empty input returns false. Otherwise Patterns.WEB_URL is tried first, and as a
		// second chance an http or https string that java.net.URL can parse is accepted.
		if (TextUtils.isEmpty(input)) {
			return false;
		}
		boolean isURL = Patterns.WEB_URL.matcher(input).matches();
		if (!isURL) {
			String urlString = input + "";
			if (URLUtil.isNetworkUrl(urlString)) {
				try {
					new URL(urlString);
					isURL = true;
				} catch (Exception ignored) {
				}
			}
		}

		return isURL;

	}

	public void alertVoiceList() {
		String text = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("WARNING");

		// The alternate URL is named whenever it is configured, even when the failing request used
		// the primary URL.
		if (apNotify.getAltUrl() != null) {
			text = "Error while getting recording list.\n\nNotification Service Alternate URL is used: "
					+ apNotify.getAltUrl();
		} else {
			text = "Error while getting recording list.";
		}
		builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialogInterface,
									final int i) {
								dialogInterface.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void isConnectedToServer(String url) {
		// A new task is created per call because an AsyncTask instance can be executed only once.
		new testURLConnection().execute(url);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class testURLConnection extends AsyncTask<String, Void, String> {

		String urlString = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			urlString = "";
		}

		@Override
		protected String doInBackground(final String... aurl) {
			// Only the first argument is used.
			urlString = aurl[0];
			try {
				final URL url = new URL(urlString);
				final URLConnection conn = url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Success here only means a connection could be opened within the 30-second
				// timeout; no request body is sent.
				conn.connect();
				isUrl = true;
			} catch (final Exception e) {
				// Looper.prepare throws if it runs twice on the same thread, which can happen when
				// a pooled background thread is reused, so it only runs when no looper exists.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				isUrl = false;

			}
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// When the URL just tested was the alternate and it failed, a second check starts for
			// the primary URL and this task returns the primary. Otherwise, with an alternate set,
			// validateApNotifuUser picks alternate or primary; without one the primary is
			// returned. onPostExecute reads the urlString field, which holds the same value.
			if (urlString.equalsIgnoreCase(apNotify.getAltUrl()) && !isUrl) {
				if (apNotify.getPrimaryUrl() != null) {
					isConnectedToServer(apNotify.getPrimaryUrl());
				}
				urlString = apNotify.getPrimaryUrl();
			} else {
				if (apNotify.getAltUrl() != null) {
					if (validateApNotifuUser(httpclient, apNotify.getAltUrl())) {
						urlString = apNotify.getAltUrl();
					} else {
						urlString = apNotify.getPrimaryUrl();
					}
				} else {
					urlString = apNotify.getPrimaryUrl();
				}

			}
			return urlString;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// isUrl reflects only the connection attempt, not the credential check that chose
			// urlString.
			if (isUrl) {
				new ProcessVoiceList(apNotify, urlString).execute();
			} else {
				alertVoiceList();
			}
		}
	}

	public boolean validateApNotifuUser(HttpClient httpClient,
			String ALTurlString) {
		// The same credentials are posted with DocType=SMS to the Lists.aspx endpoint under the
		// given base URL.
		String validateUrl = ALTurlString + "/PostAPI/Lists.aspx";
		HttpPost request = new HttpPost(validateUrl);
		JSONObject obj = null;
		String exception = "";
		try {
			HttpResponse response = null;
			StringEntity se1 = new StringEntity("UserName="
					+ apNotify.getUserName() + "&UserPassword="
					+ apNotify.getPassword() + "&ReturnType=XML"
					+ "&DocType=SMS", "UTF-8");

			se1.setContentType("application/x-www-form-urlencoded");
			request.setEntity(se1);

			response = httpClient.execute(request);

			String str = EntityUtils.toString(response.getEntity());
			// The XML reply is converted with org.json.XML; the error text is read from
			// PostAPIResponse, then SaveTransactionalOrderResult, then Exception. A reply without
			// PostAPIResponse leaves exception empty.
			obj = XML.toJSONObject(str);
			if (obj.has("PostAPIResponse")) {
				exception = obj.getJSONObject("PostAPIResponse")
						.getJSONObject("SaveTransactionalOrderResult")
						.getString("Exception");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Looper.prepare();
			exception = e.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			exception = e.toString();
			Looper.prepare();
		} catch (ClientProtocolException e) {
			exception = e.toString();
			e.printStackTrace();
			Looper.prepare();
		} catch (IOException e) {
			exception = e.toString();
			e.printStackTrace();
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
		}
		// Any non-empty text fails validation, whether it came from the service's Exception
		// element or from a caught exception's toString; an empty Exception element passes.
		if (exception.length() > 0) {
			return false;
		} else {
			return true;
		}
	}

	private class ProcessVoiceList extends AsyncTask<String, String, Void> {
		/**
		 * Each task instance gets its own client.
		 */
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse httpresponse;
		private ProgressDialog nDialog;
		/**
		 * Holds the raw response body; it stays empty if the request throws, which leads to the
		 * alert.
		 */
		String sId = "";
		APNotify apNotifyTask = null;
		String apUrl;

		public ProcessVoiceList(APNotify apNoti, String url) {
			apNotifyTask = apNoti;
			apUrl = url;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			nDialog = new ProgressDialog(getActivity());
			nDialog.setMessage("Loading..");
			nDialog.setIndeterminate(false);
			// Cancelling the dialog only closes it; the background request keeps running.
			nDialog.setCancelable(true);
			nDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Voice documents are requested from Documents.aspx under the URL chosen by
				// testURLConnection.
				String url = apUrl + "/PostAPI/Documents.aspx";

				HttpPost newRequest = new HttpPost(url);
				StringEntity se1 = new StringEntity("UserName="
						+ apNotifyTask.getUserName() + "&UserPassword="
						+ apNotify.getPassword() + "&ReturnType=XML"
						+ "&DocType=Voice", "UTF-8");
				se1.setContentType("application/x-www-form-urlencoded");
				newRequest.setEntity(se1);
				httpresponse = httpclient.execute(newRequest);
				sId = EntityUtils.toString(httpresponse.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
			try {
				nDialog.dismiss();

				// Checked in order: a body containing "Exception" anywhere shows the alert, any
				// other non-empty body fills the list, and an empty body shows the alert.
				if (sId.contains("Exception")) {
					alertVoiceList();
				} else if (sId.length() > 0) {
					// The two sibling fragments are found by their container ids and passed to
					// listVoiceAdapter along with the list layout and the unparsed response text.
					FragmentManager fm = getFragmentManager();
					voiceListFragment = fm
							.findFragmentById(R.id.voiceListFragment);

					msgfragement = fm.findFragmentById(R.id.msgFragment);

					detailsList.setAdapter(new listVoiceAdapter(getActivity()
							.getApplicationContext(), sId, voiceListLayout,
							voiceListFragment, msgfragement));
				} else {
					alertVoiceList();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
}
