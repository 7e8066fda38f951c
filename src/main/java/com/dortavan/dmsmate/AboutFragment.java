/*
 * Builds the About screen. One text view opens a web page in a browser when the network is
 * reachable, and shows a toast asking for a connection when it is not. A second text view shows
 * the version name read from this app's own installed package info. getPackageInfo logs any lookup
 * failure and returns null in that case.
 */
package com.dortavan.dmsmate;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.dmsmate.utils.NetWorkUtil;

public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		TextView web_url_tx = (TextView) view.findViewById(R.id.web_url_tx);
		web_url_tx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				if(NetWorkUtil.isNetAvailable(getActivity())){
					Uri uri = Uri.parse("http://www.vendor.example");  
					Intent it = new Intent(Intent.ACTION_VIEW, uri);  
					// A view intent that no installed app can handle throws when started; the
					// exception is only logged, so the tap does nothing visible.
					try {
						getActivity().startActivity(it);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(getActivity(), R.string.connect_network, Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView verson_id_tx = (TextView) view.findViewById(R.id.version_id);
		// A versionName of "1.2", for example, is shown as "V1.2".
		verson_id_tx.setText("V" + getVersionName(getActivity()));
		return view;

	}

	public String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			// Looks up this app's own package. GET_CONFIGURATIONS asks for extra configuration
			// data, but only versionName is read from the result.
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

			return pi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
