/*
 * Builds the entries of the app's navigation menu, each holding a title, an IMenuEntryAction
 * callback and two flags. getMenuItems creates a fresh list on every call and reads each title
 * from string resources at that moment. Most actions hand a FragmentTag and a container id to
 * NavigationHelper, while the logout entry opens a dialog through CredentialsManager. The returned
 * list holds seven entries in a fixed order, with the dispatched event entry as the only one
 * marked default, and a chosen entry is run through execute.
 */
package br.com.brilaria.smobileresponder.view;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;

import java.util.ArrayList;

public class MenuEntry {

    private String menuTitle;
    private IMenuEntryAction action;
    /**
     * Marks the entry to show first; in getMenuItems only the dispatched event entry sets it.
     */
    private boolean isDefault;
    /**
     * In getMenuItems only the create event and logout entries set this to false.
     */
    private boolean selectable;

    public interface IMenuEntryAction {
        void executeAction();
    }

    public MenuEntry(String menuTitle, IMenuEntryAction action, boolean isDefault, boolean selectable) {
        this.menuTitle = menuTitle;
        this.action = action;
        this.isDefault = isDefault;
        this.selectable = selectable;
    }

    public String getMenuTitle() { return this.menuTitle; }
    public boolean getIsDefault() { return this.isDefault; }
    public boolean isSelectable() { return this.selectable; }


    /**
     * Requires a non-null action, as the constructor stores whatever it is given.
     */
    public void execute() { this.action.executeAction(); }


    /**
     * Builds new entry and action objects on each call, so no entries are shared between returned
     * lists.
     */
    public static ArrayList<MenuEntry> getMenuItems(){

        MenuEntry medicalFormEntry =new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_medical_form),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        // Reads the currently dispatched event on each tap, not when the menu is
                        // built.
                        AgencyEvent evt = EventsManager.getDispatchedEvent();
                        // Only look up the medical form when there is a dispatched event with an id
                        Object mfile = evt != null && evt.getEventId() != null && evt.getEventId().length() > 0
                                ? MedicalFormManager.getMedicalFormById(evt.getEventId()) : null;

                        // Traced: with no dispatched event, or one whose id is null or empty,
                        // mfile stays null and the alert appears; with id "42" and a form found
                        // for it, the medical form fragment opens in the details container with
                        // that id.
                        if(mfile != null)  {
                            NavigationHelper.showMedicalFormFragment(FragmentTag.MedicalForm, R.id.container_details, evt.getEventId());
                        }else{
                            NavigationHelper.showAlertDialog(R.string.medical_text_menu_entry_form_empty_title,
                                    R.string.medical_text_menu_entry_form_empty_message, null);
                        }

                    }
                }, false, true);

        MenuEntry nearbyEventsEntry = new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_nearbyevents),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        NavigationHelper.showFragment(FragmentTag.NearbyEvents, R.id.container_details);
                    }
                }, false, true);

        MenuEntry dispatchedEventEntry =new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_dispatchedevent),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        NavigationHelper.showFragment(FragmentTag.DispatchedEvent, R.id.container_details);
                    }
                }, true, true);

        MenuEntry dispatchedEventsEntry =new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_dispatchedevents),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        NavigationHelper.showFragment(FragmentTag.DispatchedEvents, R.id.container_details);
                    }
                }, false, true);

        MenuEntry createEventEntry = new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_createevent),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        // Passes null instead of a container id; ChangeUser below does the same,
                        // and both classes come from the dialogs package.
                        NavigationHelper.showFragment(FragmentTag.CreateEvent, null);
                    }
                }, false, false);

        MenuEntry findEventEntry = new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_findevent),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        NavigationHelper.showFragment(FragmentTag.FindEvent, R.id.container_details);
                    }
                }, false, true);

        MenuEntry mapEntry = new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_map),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        // The map entry opens MapsForge, whose class is
                        // OfflineCustomLayerFragment, not the MapView constant.
                        NavigationHelper.showFragment(FragmentTag.MapsForge, R.id.container_details);
                    }
                }, false, true);

        MenuEntry messagesEntry = new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_messages),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        NavigationHelper.showFragment(FragmentTag.Messages, R.id.container_details);
                    }
                }, false, true);

        MenuEntry changeUserEntry = new MenuEntry(SMobileApplication.getStringResource(R.string.change_user),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        NavigationHelper.showFragment(FragmentTag.ChangeUser, null);
                    }
                }, false, true);

        MenuEntry logoutEntry = new MenuEntry(SMobileApplication.getStringResource(R.string.navigation_logout),
                new IMenuEntryAction() {
                    @Override
                    public void executeAction() {
                        // Logout goes through CredentialsManager rather than NavigationHelper, so
                        // no FragmentTag is used here even though FragmentTag has a Logout
                        // constant.
                        CredentialsManager.showLogoutDialog();
                    }
                }, false, false);

        // The order of these adds is the order of the returned list, starting with the default
        // entry.
        ArrayList<MenuEntry> items = new ArrayList<>();

        items.add(dispatchedEventEntry);
        items.add(dispatchedEventsEntry);
        items.add(createEventEntry);
        items.add(mapEntry);
        items.add(messagesEntry);
        items.add(changeUserEntry);
        items.add(logoutEntry);

        return items;
    }
}
