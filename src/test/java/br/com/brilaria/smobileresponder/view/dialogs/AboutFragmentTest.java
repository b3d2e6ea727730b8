/*
 * Opens the about menu item on a freshly built LoginActivity and checks that the dialog shows the
 * app version, 0.27. The host is settled before the lookup so that the fragment added by the click
 * can be found by its tag.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.DialogFragment;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    @Test
    public void theMenuShowsTheVersion() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.action_about);
        Host.settle();

        DialogFragment about = (DialogFragment) login.getFragmentManager().findFragmentByTag(FragmentTag.About.getTag());
        TextView version = about.getDialog().findViewById(R.id.fragment_about_version);
        // The check looks only for 0.27 inside the text, not for the whole text.
        assertTrue(version.getText().toString().contains("0.27"));
    }
}
