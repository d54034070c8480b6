package com.pritevan.tablet.templates.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pritevan.tablet.R;
import com.pritevan.tablet.messenger.ui.NewMessageActivity;
import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.TemplatesEndpoints;

/** Templates and the signature (pro), from the program's start: drawer Settings, header Templates & Signature; the composer's template icon. */
@RunWith(RobolectricTestRunner.class)
public class TemplateSignatureSettingsActivityTest {

    private Host host;
    private JSONArray templates;

    @Before
    public void premiumUser() throws Exception {
        host = new Host(true);
        host.linked();
        host.server.setPremium(Host.EMAIL, true);
        templates = host.server.user(Host.EMAIL).templates;
    }

    @After
    public void stopServer() {
        host.stop();
    }

    private Activity start() throws Exception {
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        return host.follow(30000);
    }

    private Activity openSettings() throws Exception {
        host.clickSettingsHeader("pref_header_key_templates");
        host.follow(5000);
        Activity screen = host.followDrawn(5000);
        assertTrue(screen instanceof TemplateSignatureSettingsActivity);
        return screen;
    }

    /** Launcher, thread list, compose button. */
    private Activity compose() throws Exception {
        start().findViewById(R.id.composeNewButton).performClick();
        Activity composer = host.follow(5000);
        assertTrue(composer instanceof NewMessageActivity);
        return composer;
    }

    private AlertDialog dialog() {
        host.settle(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void save(String name, String body) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.templateNameInput)).setText(name);
        ((EditText) dialog.findViewById(R.id.templateBodyInput)).setText(body);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private View firstRow(View root, int listId) {
        host.waitFor(() -> ((RecyclerView) root.findViewById(listId)).getChildCount() > 0, 10000);
        return ((RecyclerView) root.findViewById(listId)).getChildAt(0);
    }

    /** Picks the first row of the selector's tab and hands the result back to the composer. */
    private void pick(Activity composer, int tab, Class<? extends Fragment> page) throws Exception {
        composer.findViewById(R.id.templateIcon).performClick();
        FragmentActivity selector = (FragmentActivity) host.follow(5000);
        ((TabLayout) selector.findViewById(R.id.templateTabLayout)).getTabAt(tab).view.performClick();
        host.settle(200);
        for (Fragment fragment : selector.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                firstRow(fragment.getView(), R.id.itemListView).performClick();
            }
        }
        assertTrue(selector.isFinishing());
        shadowOf(composer).receiveResult(selector.getIntent(), Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        host.settle(200);
    }

    @Test
    public void aPremiumUserCreatesATemplate() throws Exception {
        Activity screen = openSettings();
        screen.findViewById(R.id.templateListCreate).performClick();
        save("Late", "Running 10 min late");
        host.waitFor(() -> Host.screenText(screen).contains("Running 10 min late"), 10000);
        assertEquals(1, templates.length());
    }

    @Test
    public void anEmptyTemplateNameIsRefused() throws Exception {
        Activity screen = openSettings();
        screen.findViewById(R.id.templateListCreate).performClick();
        save("", "Running 10 min late");
        assertEquals(screen.getString(R.string.template_validation_error), shadowOf(dialog()).getMessage().toString());
        assertEquals(0, templates.length());
    }

    @Test
    public void editsATemplate() throws Exception {
        TemplatesEndpoints.add(host.server, host.server.user(Host.EMAIL), "Late", "Running late");
        Activity screen = openSettings();
        firstRow(screen.getWindow().getDecorView(), R.id.templateListView).findViewById(R.id.templateItemEdit).performClick();
        save("Late", "Running 20 min late");
        host.waitFor(() -> Host.screenText(screen).contains("Running 20 min late"), 10000);
        assertEquals("Running 20 min late", templates.getJSONObject(0).getString("body"));
    }

    @Test
    public void deletesATemplate() throws Exception {
        TemplatesEndpoints.add(host.server, host.server.user(Host.EMAIL), "Late", "Running late");
        Activity screen = openSettings();
        firstRow(screen.getWindow().getDecorView(), R.id.templateListView).findViewById(R.id.templateItemDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> templates.length() == 0 && !Host.screenText(screen).contains("Running late"), 10000);
    }

    @Test
    public void setsASignatureThatANewMessageCarries() throws Exception {
        Activity screen = openSettings();
        ((TabLayout) screen.findViewById(R.id.settingsTabLayout)).getTabAt(1).view.performClick();
        screen.findViewById(R.id.signatureEdit).performClick();
        save("", "-- Sam");
        host.waitFor(() -> Host.screenText(screen).contains("-- Sam"), 10000);
        assertEquals("MTSignature", templates.getJSONObject(0).getString("name"));
        assertEquals("-- Sam", ((EditText) compose().findViewById(R.id.newMessage)).getText().toString());
    }

    @Test
    public void picksATemplateIntoAMessage() throws Exception {
        TemplatesEndpoints.add(host.server, host.server.user(Host.EMAIL), "Late", "Running late");
        Activity composer = compose();
        EditText message = composer.findViewById(R.id.newMessage);
        message.setText("sorry");
        pick(composer, 0, TemplateSelectorFragment.class);
        assertEquals("Running late sorry", message.getText().toString());
    }

    @Test
    public void picksTheSignatureIntoAMessage() throws Exception {
        TemplatesEndpoints.add(host.server, host.server.user(Host.EMAIL), "MTSignature", "-- Sam");
        Activity composer = compose();
        EditText message = composer.findViewById(R.id.newMessage);
        message.setText("See you");
        pick(composer, 1, SignatureSelectorFragment.class);
        assertEquals("See you -- Sam", message.getText().toString());
    }
}
