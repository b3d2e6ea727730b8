package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import dispatchstub.State;

import java.io.OutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachMediaFragmentTest extends WithStandIn {
    @Test
    public void aPhotoIsAttachedToTheUnitsEventWithItsComment() throws Exception {
        // As on a device, the public Pictures directory lies inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The device's clock reads 15h, in the afternoon.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((27 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        SelectMediaFragment select = (SelectMediaFragment) NavigationHelper.showFragment(FragmentTag.SelectMedia, null);
        Host.settle();
        select.getView().findViewById(R.id.selectMedia_captureImage).performClick();

        // The camera app writes the photo where it was asked to and answers OK.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        try (OutputStream out = main.getContentResolver().openOutputStream(camera.intent.getParcelableExtra("output"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        select.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        Host.settle();

        View dialog = NavigationHelper.getFragment(FragmentTag.AttachMedia).getView();
        dialog.findViewById(R.id.attachMedia_execute).performClick();
        assertEquals("Anexo: Informe um comentário para o anexo.", Host.alert());
        Host.confirmAlert();
        ((EditText) dialog.findViewById(R.id.attachMedia_comment)).setText("Foto da cena.");
        dialog.findViewById(R.id.attachMedia_execute).performClick();
        Host.settle();

        assertEquals("Anexar mídia: Anexo enviado com sucesso.", Host.alert());
        List<State.Media> media = server.getState().getMedia("1003");
        assertEquals(1, media.size());
        assertEquals("image/jpeg|Foto da cena.|5", media.get(0).mimeType + "|" + media.get(0).comment + "|" + media.get(0).data.length);
        assertTrue(server.getState().getEvent("1003").optJSONArray("Comments").optString(1).matches("Anexo adicionado por carlos.lima em ../../.... 1[56]:..:..\\. Comentário: Foto da cena\\."));
    }
}
