/*
 * Offers three ways to obtain media (gallery, camera photo or camera video) and forwards the
 * chosen file to the attach-media dialog. Each choice creates a fresh MediaHelper bound to this
 * fragment and stores it in mediaHelper, so the result delivered to onActivityResult is handled by
 * the helper that started the request. On a handled result, this dialog dismisses, opens the
 * AttachMedia fragment and hands it the file data and MIME type before clearing the helper.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.brilaria.smobileresponder.MediaHelper;
import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.PermissionHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.view.FragmentTag;

public class SelectMediaFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Helper for the most recent choice. It is null until a media button is pressed and is
     * replaced by each later choice.
     */
    MediaHelper mediaHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_selectmedia, container, false);

        Button btnCancel = view.findViewById(R.id.selectMedia_cancel);
        // The cancel button uses this class's own onClick, which only dismisses.
        btnCancel.setOnClickListener(this);

        Button btnFromGallery = view.findViewById(R.id.selectMedia_fromGallery);
        btnFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFromGallery();
            }
        });
        Button btnCaptureImage = view.findViewById(R.id.selectMedia_captureImage);
        btnCaptureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture starts only when checkCameraPermission returns true; otherwise the click
                // does nothing more here.
                if (PermissionHelper.checkCameraPermission(getActivity())) {
                    captureImage();
                }
            }
        });
        Button btnCaptureVideo = view.findViewById(R.id.selectMedia_captureVideo);
        btnCaptureVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionHelper.checkCameraPermission(getActivity())) {
                    captureVideo();
                }
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.selectMedia_title);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    public void selectFromGallery() {
        this.mediaHelper = new MediaHelper(this);
        this.mediaHelper.selectFromGallery();
    }

    public void captureImage() {
        this.mediaHelper = new MediaHelper(this);
        this.mediaHelper.captureImage();
    }

    public void captureVideo() {
        this.mediaHelper = new MediaHelper(this);
        this.mediaHelper.captureVideo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no helper set there is nothing to read the result, so it is ignored.
        if (this.mediaHelper == null) {
            return;
        }
        // A false from handleResult leaves this dialog open and skips the attach step.
        if (!this.mediaHelper.handleResult(requestCode, resultCode, data)) {
            return;
        }
        dismiss();
        // showFragment may return null, in which case the media is not passed on but the helper is
        // still cleared.
        AttachMediaFragment fragment = (AttachMediaFragment)NavigationHelper.showFragment(getActivity(), FragmentTag.AttachMedia, null);
        if (fragment != null) {
            fragment.setMedia(this.mediaHelper.getFileData(), this.mediaHelper.getMimeType());
        }
        // Clearing comes after setMedia, which has already read getFileData and getMimeType from
        // the helper.
        this.mediaHelper.clear();
    }
}
