/*
 * Walks the media flow from SelectMediaFragment to AttachMediaFragment, playing the camera and
 * gallery apps through Robolectric's package manager and its started-activity queues. The first
 * test captures a photo, has it indexed, then uploads it with a comment. The second checks that
 * the gallery intent resolves and that capture starts nothing when the pictures folder can't be
 * made.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import dispatchstub.State;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachMediaFragmentTest extends WithStandIn {
    /**
     * The offset (27 − UTC hour) mod 24 − 12 hours puts local time at 15h when the test starts.
     * For UTC 10h it gives 17 − 12 = +5, so 15h; for UTC 2h it gives 1 − 12 = −11, again 15h.
     * Offsets stay between −12 and +11. The comment pattern below accepts 15 or 16 in case the
     * hour turns during the run.
     */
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
        // The capture intent's output extra names where the photo must go. Five bytes are written
        // there, and the server later reports the media's length as 5.
        try (OutputStream out = main.getContentResolver().openOutputStream(camera.intent.getParcelableExtra("output"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        // The result carries no data because the photo was already written to the requested
        // location.
        select.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        Host.settle();
        // The media scanner is asked to index the photo's file.
        assertEquals("file", shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get().getScheme());

        View dialog = NavigationHelper.getFragment(FragmentTag.AttachMedia).getView();
        dialog.findViewById(R.id.attachMedia_execute).performClick();
        // An empty comment is refused before anything is uploaded.
        assertEquals("Anexo: Informe um comentário para o anexo.", Host.alert());
        Host.confirmAlert();
        ((EditText) dialog.findViewById(R.id.attachMedia_comment)).setText("Foto da cena.");
        dialog.findViewById(R.id.attachMedia_execute).performClick();
        Host.settle();

        assertEquals("Anexar mídia: Anexo enviado com sucesso.", Host.alert());
        List<State.Media> media = server.getState().getMedia("1003");
        assertEquals(1, media.size());
        // Exactly one upload arrives, with the JPEG type, the typed comment and the five bytes
        // written above.
        assertEquals("image/jpeg|Foto da cena.|5", media.get(0).mimeType + "|" + media.get(0).comment + "|" + media.get(0).data.length);
        // The new comment sits at index 1, after the event's existing one, and records the user
        // plus a local date and time.
        assertTrue(server.getState().getEvent("1003").optJSONArray("Comments").optString(1).matches("Anexo adicionado por carlos.lima em ../../.... 1[56]:..:..\\. Comentário: Foto da cena\\."));
    }

    @Test
    public void theGalleryOffersPhotosAndABlockedPicturesFolderStartsNoCamera() throws Exception {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        // Registers a gallery activity whose filter accepts GET_CONTENT for images, so the pick
        // intent resolves to it.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(gallery, filter);
        SelectMediaFragment select = (SelectMediaFragment) NavigationHelper.showFragment(FragmentTag.SelectMedia, null);
        Host.settle();

        select.getView().findViewById(R.id.selectMedia_fromGallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.example.gallery", main.getPackageManager().queryIntentActivities(pick, 0).get(0).activityInfo.packageName);

        // The app's folder can't be made: its name is taken by a link to nowhere.
        Files.createSymbolicLink(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SMobileResponder").toPath(), Path.of("nowhere"));
        // Empties the queue of started activities so the check below sees only what the capture
        // click starts.
        while (shadowOf(main).getNextStartedActivityForResult() != null) { }
        select.getView().findViewById(R.id.selectMedia_captureImage).performClick();
        // With the folder's name taken by the link, capture starts no camera activity.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
