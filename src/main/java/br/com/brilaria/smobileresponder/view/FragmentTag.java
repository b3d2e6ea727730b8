/*
 * Enumerates the app's screens and dialogs, pairing each constant with a string tag and the
 * android.app.Fragment subclass that shows it. Callers such as MenuEntry pass a constant to
 * NavigationHelper together with a container id, and the constant carries both values. Classes
 * come from both the dialogs and fragments packages, and the type bound requires every one to
 * extend the framework Fragment rather than an androidx one. Each tag listed is distinct.
 */
package br.com.brilaria.smobileresponder.view;

import android.app.Fragment;

import br.com.brilaria.smobileresponder.view.dialogs.AboutFragment;
import br.com.brilaria.smobileresponder.view.dialogs.AddCommentDevolucaoBeforeEnrouteFragment;
import br.com.brilaria.smobileresponder.view.dialogs.AddCommentDevolucaoFragment;
import br.com.brilaria.smobileresponder.view.dialogs.AddCommentFragment;
import br.com.brilaria.smobileresponder.view.dialogs.AttachMediaFragment;
import br.com.brilaria.smobileresponder.view.dialogs.ChangePasswordFragment;
import br.com.brilaria.smobileresponder.view.dialogs.ChangeStatusFragment;
import br.com.brilaria.smobileresponder.view.dialogs.ChangeUserFragment;
import br.com.brilaria.smobileresponder.view.dialogs.CloseEventFragment;
import br.com.brilaria.smobileresponder.view.dialogs.CreateEventFragment;
import br.com.brilaria.smobileresponder.view.dialogs.LogoffFragment;
import br.com.brilaria.smobileresponder.view.dialogs.NewMessageFragment;
import br.com.brilaria.smobileresponder.view.dialogs.OutOfServiceFragment;
import br.com.brilaria.smobileresponder.view.dialogs.SelectMediaFragment;
import br.com.brilaria.smobileresponder.view.dialogs.WriteMessageFragment;
import br.com.brilaria.smobileresponder.view.fragments.DestinationsFragment;
import br.com.brilaria.smobileresponder.view.fragments.DispatchedEventFragment;
import br.com.brilaria.smobileresponder.view.fragments.DispatchedEventsFragment;
import br.com.brilaria.smobileresponder.view.fragments.FindEventFragment;
import br.com.brilaria.smobileresponder.view.fragments.HelpFragment;
import br.com.brilaria.smobileresponder.view.fragments.InquiryFragment;
import br.com.brilaria.smobileresponder.view.fragments.MapViewFragment;
import br.com.brilaria.smobileresponder.view.fragments.MedicalFormFragment;
import br.com.brilaria.smobileresponder.view.fragments.MedicalFormsFragment;
import br.com.brilaria.smobileresponder.view.fragments.MessagesFragment;
import br.com.brilaria.smobileresponder.view.fragments.NearbyEventsFragment;
import br.com.brilaria.smobileresponder.view.fragments.OfflineCustomLayerFragment;

public enum FragmentTag {

    MedicalForm("MEDICALFORM", MedicalFormFragment.class),
    MedicalForms("MEDICALFORMS", MedicalFormsFragment.class),
    NearbyEvents("NEARBYEVENTS", NearbyEventsFragment.class),
    DispatchedEvent("DISPATCHEDEVENT", DispatchedEventFragment.class),
    DispatchedEvents("DISPATCHEDEVENTS", DispatchedEventsFragment.class),
    CreateEvent("CREATEEVENT", CreateEventFragment.class),
    ChangeUser("CHANGEUSER", ChangeUserFragment.class),
    FindEvent("FINDEVENT", FindEventFragment.class),
    AddComment("ADDCOMMENT", AddCommentFragment.class),
    AddCommentDevolucao("ADDCOMMENTDEVOLUCAO", AddCommentDevolucaoFragment.class),
    AddCommentDevolucaoBeforeEnroute("ADDCOMMENTDEVOLUCAOBEFOREENROUTE", AddCommentDevolucaoBeforeEnrouteFragment.class),
    AttachMedia("ATTACHMEDIA", AttachMediaFragment.class),
    SelectMedia("SELECTMEDIA", SelectMediaFragment.class),
    MapView("MAPVIEW", MapViewFragment.class),
    /**
     * The tag follows the constant name, MAPSFORGE, but the class is OfflineCustomLayerFragment;
     * MenuEntry's map entry uses this constant, not MapView.
     */
    MapsForge("MAPSFORGE", OfflineCustomLayerFragment.class),
    Inquiry("INQUIRY", InquiryFragment.class),
    Messages("MESSAGES", MessagesFragment.class),
            NewMessage("NEWMESSAGE", NewMessageFragment.class),
            WriteMessage("WRITEMESSAGE", WriteMessageFragment.class),
            Destinations("DESTINATIONS", DestinationsFragment.class),
            ChangePassword("CHANGEPASSWORD", ChangePasswordFragment.class),
            ChangeStatus("CHANGESTATUS", ChangeStatusFragment.class),
            CloseEvent("CLOSEEVENT", CloseEventFragment.class),
            OutOfService("OUTOFSERVICE", OutOfServiceFragment.class),
            About("ABOUT", AboutFragment.class),
            /**
             * Likewise, the Logout constant and its LOGOUT tag map to LogoffFragment.
             */
            Logout("LOGOUT", LogoffFragment.class),
            Help("HELP", HelpFragment.class);

    /**
     * Both fields are set only by the constructor and have no setters, so each constant's pair is
     * fixed.
     */
    private String tag;
    private Class<? extends Fragment> fragmentClass;

    FragmentTag(String tag, Class<? extends Fragment> fragmentClass){
        this.tag = tag;
        this.fragmentClass = fragmentClass;
    }

    /**
     * Each tag is the constant's name in upper case; for example,
     * FragmentTag.MedicalForms.getTag() gives "MEDICALFORMS".
     */
    public String getTag() { return this.tag; }
    /**
     * Gives the class itself; nothing here creates an instance of it.
     */
    public Class<? extends Fragment> getFragmentClass() { return this.fragmentClass; }
}
