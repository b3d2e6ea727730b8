/*
 * Hosts the logged-in screen: a navigation drawer fragment, an action bar titled with the logged
 * username and unit, and a menu item showing the unit status. On creation it acknowledges a
 * dispatch that arrived by push notification and clears that flag. updateUnitStatus rebuilds the
 * menu so that onCreateOptionsMenu reads the status again. Back presses pop the fragment back
 * stack instead of leaving, while onResume and onPause mark the application open or closed and
 * show any pending message kept on SMobileApplication.
 */
package br.com.brilaria.smobileresponder.view.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import br.com.brilaria.smobileresponder.ConfigurationHelper;
import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.PermissionHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.NavigationDrawerFragment;

public class MainActivity extends Activity {

    /**
     * Fragmento utilizado para manusear o drawer
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Insere o conteúdo da tela
        setContentView(R.layout.activity_main);

        // The drawer fragment is declared in the layout, so it can only be found after
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Inicia o drawer da tela
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Acknowledges only when the status is Dispatched and the push flag is set. Clearing the
        // flag afterwards keeps a later recreation of the activity from acknowledging the same
        // dispatch again.
        if (UnitsManager.getUnitStatus() == UnitStatus.Dispatched
                && UnitsManager.getIsPushNotification()) {
            UnitsManager.acknowledge();
            UnitsManager.setIsPushNotification(false);
        }

        PermissionHelper.checkWriteExternalStoragePermission(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Insere o menu do topo
        getMenuInflater().inflate(R.menu.main, menu);

        // getActionBar is used without a null check, so the activity's theme has to provide an
        // action bar or this throws.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("SMobile - SAMU 192 Recife / ID: " + CredentialsManager.getLoggedUsername() + " / Unid: " + CredentialsManager.getLoggedUnit());

        // Altera o status da unidade se a unidade já o possuir
        MenuItem item = menu.findItem(R.id.action_unitstatus);
        UnitStatus unitStatus = UnitsManager.getUnitStatus();
        // A null or Unknown status hides the item rather than showing a default icon; any other
        // value supplies its own title and icon resources.
        if (unitStatus != null && unitStatus != UnitStatus.Unknown) {
            item.setTitle(unitStatus.getIconTitleResourceId());
            item.setIcon(unitStatus.getIconResourceId());
        } else {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_changepassword:
                NavigationHelper.showFragment(FragmentTag.ChangePassword, null);
                return true;
            case R.id.action_help:
                // Help is the only fragment given a target container, container_details; the other
                // items pass null.
                NavigationHelper.showFragment(FragmentTag.Help, R.id.container_details);
                return true;
            case R.id.action_about:
                NavigationHelper.showFragment(FragmentTag.About, null);
                return true;
            case R.id.action_unitstatus:
                UnitsManager.showChangeUnitStatusDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Remove o último fragmento quando o usuário clica no botão voltar
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        int fragmentsAtBackStack = fragmentManager.getBackStackEntryCount();

        // With exactly one entry, the pop below returns to the base screen, so the default title
        // is restored first, using the same text as onCreateOptionsMenu.
        if (fragmentsAtBackStack == 1) {
            getActionBar().setTitle("SMobile - SAMU 192 Recife / ID: "
                    + CredentialsManager.getLoggedUsername() + " / Unid: "
                    + CredentialsManager.getLoggedUnit());
        }

        // With an empty back stack nothing happens, so the back key never finishes this activity.
        if (fragmentsAtBackStack > 0) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Faz o menu atualizar e refletir o status da ambulância atual
     */
    public void updateUnitStatus() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pending message type other than None is shown each time the activity resumes.
        if (SMobileApplication.getTypeMessage() != ConfigurationHelper.TypeMessage.None)
            NavigationHelper.showAlert(SMobileApplication.getTypeMessage());

        // Set true on resume and false on pause, so from this activity the flag is true only
        // between those two callbacks.
        SMobileApplication.setAppOpen(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SMobileApplication.setAppOpen(false);
    }
}
