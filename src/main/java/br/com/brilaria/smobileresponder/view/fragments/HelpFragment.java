/*
 * Shows the app's help manual, an HTML file bundled in the app's assets, in a WebView with
 * built-in zoom controls turned on.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import br.com.brilaria.smobileresponder.R;

public class HelpFragment extends Fragment {

    public HelpFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        WebView myWebView = rootView.findViewById(R.id.wv_help);

        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.loadUrl("file:///android_asset/SAMU-Manual-de-Uso.html");

        return rootView;
    }
}
