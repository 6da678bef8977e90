/*
 * Fragment whose whole view is a WebView that loads the help site URL from the shared web service;
 * it works only when the activity's application is the AppSingleton.
 */
package au.com.fenrinia.merchant.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import au.com.fenrinia.merchant.AppSingleton;

public class HelpFragment extends Fragment {

	public static HelpFragment newInstance() {
		return new HelpFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		web.loadUrl(((AppSingleton)getActivity().getApplication()).getWebService().getHelpSiteUrl());

		return web;
	}
}
