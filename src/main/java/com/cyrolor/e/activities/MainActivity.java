/*
 * Launcher that routes the user before building anything. A signed-out user goes to login and a
 * pending or interrupted import goes to ImportDataActivity, and only after both checks does the
 * started flag mark the layout as set up. It then swaps one of four section fragments into
 * fragment_container, binds the Tecla-e hardware service and listens for local broadcasts of the
 * remote's actions. Wizard dialogs call back into it to chain command pickers, contact lists, item
 * pickers, summaries and composers, which share their state through fields. Actions go through
 * executeAction, which runs checkRequirements and, on success, performAction dispatches to system
 * intents, accessibility global actions, Alexa, Harmony or IFTTT.
 */
package com.cyrolor.e.activities;

import android.accessibilityservice.AccessibilityService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.AlexaCommandFragment;
import com.cyrolor.e.fragments.AlexaFragment;
import com.cyrolor.e.fragments.AlexaPickerFragment;
import com.cyrolor.e.fragments.ChooseFragment;
import com.cyrolor.e.fragments.CommandPickerFragment;
import com.cyrolor.e.fragments.ComposeMessageFragment;
import com.cyrolor.e.fragments.FullSettingsFragment;
import com.cyrolor.e.fragments.HarmonyActionsFragment;
import com.cyrolor.e.fragments.HarmonyActivitiesFragment;
import com.cyrolor.e.fragments.IftttConfigurationFragment;
import com.cyrolor.e.fragments.ItemPickerFragment;
import com.cyrolor.e.fragments.MonitorFragment;
import com.cyrolor.e.fragments.RemoteFragment;
import com.cyrolor.e.fragments.RemoteTabFragment;
import com.cyrolor.e.fragments.SummaryFragment;
import com.cyrolor.e.fragments.TeclaEFragment;
import com.cyrolor.e.fragments.switchConfigurationFragments.SummarySwitchFragment;
import com.cyrolor.e.helpers.AlexaHelper;
import com.cyrolor.e.helpers.IFTTT.IFTTTRequest;
import com.cyrolor.e.helpers.IFTTT.IFTTTResponse;
import com.cyrolor.e.helpers.IFTTT.IFTTTServiceCall;
import com.cyrolor.e.helpers.IFTTT.IftttResponseError;
import com.cyrolor.e.helpers.databaseHelper.AppDatabase;
import com.cyrolor.e.helpers.harmony.HarmonyClient;
import com.cyrolor.e.helpers.harmony.HarmonyLoginListener;
import com.cyrolor.e.helpers.oauth.OAuthDialogController;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.ContactModel;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.receivers.RemoteReceiver;
import com.cyrolor.e.services.TeclaAccess;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.cyrolor.e.utils.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import javax.inject.Inject;

/**
 * Launcher: sends a signed-out user to login and a pending import to ImportDataActivity, hosts the
 * four sections (remote, monitor, Tecla-e, settings) in fragment_container under a header bar, and
 * runs the command wizard and the remote's actions that have requirements.
 */
public class MainActivity extends TeclaActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Prefix of the action and extra names in the button intents built for RemoteReceiver.
     * onClickChoosePicker writes these names and onClickItemPicker reads them back with the same
     * prefix.
     */
    private static final String RECEIVER = "com.cyrolor.e.receiver.";

    /**
     * Section indexes follow the order of sections[] and sectionIds in onCreate, and are the
     * values Tecla.persistence stores as the active section.
     */
    public static final int SECTION_REMOTE = 0;
    public static final int SECTION_MONITOR = 1;
    public static final int SECTION_TECLAE = 2;
    public static final int SECTION_SETTINGS = 3;

    /**
     * Filled by the app component's inject call at the start of onCreate.
     */
    @Inject
    AppDatabase appDatabase;
    /**
     * Set when the Tecla-e service binds and set back to null on disconnect. setActiveFragment and
     * shouldShowSettingsOrUpdateFirmwareMandatory both check it for null.
     */
    public TeclaEHardwareManager mTeclaEHardwareManager;

    /**
     * A new instance is made each time the remote section is shown, and the tab, edit and sort
     * controls act on the current one.
     */
    private RemoteFragment remoteFragment;
    private View teclaHeader, tabBar, sortToolbar, sectionBar;
    private TextView headerTitle;
    private ImageButton headerAction;
    /**
     * The three remote tab labels; each index is also the RemoteTabFragment page it selects.
     */
    private TextView[] tabs = new TextView[3];
    private View[] sections = new View[4];
    /**
     * Last page passed to highlightTab; sort mode records it as the page to return to.
     */
    private int currentTab = 0;
    private boolean pendingTeclaE = false;
    /**
     * Set only after the login and import checks pass. onDestroy uses it so the receiver and
     * service binding are released only when they were set up.
     */
    private boolean started = false;

    // Command wizard state
    private boolean replaceButton = false;
    /**
     * Search text of the contact picker, given to each new ChooseFragment so the filter is kept
     * when the list is opened again.
     */
    private String choosePickerSearched;
    /**
     * The action that opened the contact list; onClickChoosePicker uses it to choose between call,
     * message and e-mail items.
     */
    private String contactOperation;
    /**
     * Every row read by showContacts, including a person's extra numbers or e-mails, while the
     * picker itself lists one row per name.
     */
    private ArrayList<ContactModel> contacts = new ArrayList<>();
    /**
     * Tab captured when sort mode opens; the up, down and done buttons act on it.
     */
    private RemoteTabFragment sortTab;
    /**
     * Page to select again when sorting is done, because the view pager's swiping is turned off
     * while sorting.
     */
    private int sortPage;

    private ServiceConnection teclaEConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the bound service to return TeclaEHardwareManager's LocalBinder.
            mTeclaEHardwareManager = ((TeclaEHardwareManager.LocalBinder) binder).getService();
            // A Tecla-e section asked for before the service was bound is shown now.
            if (pendingTeclaE) {
                pendingTeclaE = false;
                setActiveFragment(SECTION_TECLAE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTeclaEHardwareManager = null;
        }
    };

    /**
     * Receives the contact picker request of the command wizard and the remote's actions that
     * RemoteReceiver hands on.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            // Broadcast actions get the same requirements check as actions started from the UI.
            executeAction(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Tecla) getApplication()).getAppComponent().inject(this);

        if (!Tecla.firebase.isLogged()) {
            // Login opens a new MainActivity once signed in; this one ends in onActivityResult.
            startActivityForResult(new Intent(this, LoginActivity.class), Tecla.RequestCodes.REQUEST_LOGIN);
            return;
        }
        ImportStateEnum importState = Tecla.persistence.getImportedData();
        // STARTED is included so an import left halfway is offered again instead of being treated
        // as done.
        if (importState == ImportStateEnum.NEED_TO_IMPORT || importState == ImportStateEnum.STARTED) {
            // ImportDataActivity opens a new MainActivity when the import is done or skipped.
            startActivity(new Intent(this, ImportDataActivity.class));
            finish();
            return;
        }
        started = true;
        setContentView(R.layout.activity_main);

        teclaHeader = findViewById(R.id.tecla_header);
        headerTitle = findViewById(R.id.header_title);
        headerAction = findViewById(R.id.header_action);
        tabBar = findViewById(R.id.remote_tabs);
        sortToolbar = findViewById(R.id.sort_toolbar);
        sectionBar = findViewById(R.id.section_bar);

        int[] tabIds = {R.id.tab_0, R.id.tab_1, R.id.tab_2};
        for (int i = 0; i < tabs.length; i++) {
            // The loop index is copied into a final local so each listener keeps its own page.
            final int page = i;
            tabs[i] = findViewById(tabIds[i]);
            tabs[i].setText(RemoteTabFragment.getTitle(this, i));
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remoteFragment.selectTab(page);
                }
            });
        }
        findViewById(R.id.edit_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time the click listener runs, the toggle has already changed, so its
                // checked state is the new edit mode.
                remoteFragment.setEditMode(((ToggleButton) v).isChecked());
            }
        });

        // Array order must match the SECTION_* constants, because the index is passed to
        // setActiveFragment.
        int[] sectionIds = {R.id.section_remote, R.id.section_monitor, R.id.section_teclae, R.id.section_settings};
        for (int i = 0; i < sections.length; i++) {
            final int section = i;
            sections[i] = findViewById(sectionIds[i]);
            sections[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setActiveFragment(section);
                }
            });
        }

        findViewById(R.id.sort_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sortTab is set by showSortToolbar(true), and the sort toolbar is visible only in
                // sort mode.
                sortTab.getButtonsAdapter().promoteItem();
            }
        });
        findViewById(R.id.sort_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortTab.getButtonsAdapter().demoteItem();
            }
        });
        findViewById(R.id.sort_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortToolbar(false);
            }
        });

        // The buttons split the remote area between the screen's rows.
        final View container = findViewById(R.id.fragment_container);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This runs on every layout pass, but the shared height changes only when the
                // container has been measured and the tab bar shows. For example, a 1200 px
                // container with a row count of 6 gives 200 px buttons, with integer division
                // dropping any remainder.
                if (container.getHeight() > 0 && tabBar.getVisibility() == View.VISIBLE) {
                    if (Tecla.isPortrait()) {
                        Tecla.ButtonHeight.PORTRAIT = container.getHeight() / Tecla.PORTRAIT_ROW_COUNT;
                    } else {
                        Tecla.ButtonHeight.LANDSCAPE = container.getHeight() / Tecla.LANDSCAPE_ROW_COUNT;
                    }
                }
            }
        });

        // Binding finishes asynchronously; until onServiceConnected runs, a Tecla-e request is
        // held in pendingTeclaE.
        bindTeclaEHardwareManager(teclaEConnection);

        // Only these actions reach actionReceiver. Contact requests, system actions, Alexa,
        // Harmony and IFTTT come in this way.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{Actions.ACTION_GET_CONTACTS, Actions.ACTION_RECENT_APPS,
                Actions.ACTION_NOTIFICATIONS, Actions.ACTION_LAUNCH_iOS_APP, Actions.ACTION_CALL_CONTACT,
                Actions.ACTION_MESSAGE_CONTACT, Actions.ACTION_EMAIL_CONTACT, Actions.ACTION_ALEXA_RECORD,
                Actions.ACTION_ALEXA_COMMAND, Actions.ACTION_HARMONY, Actions.ACTION_IFTTT}) {
            filter.addAction(action);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        // Restores the last stored section. If it is Tecla-e and the service is not yet bound, the
        // section is deferred.
        setActiveFragment(Tecla.persistence.getActiveFragment());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (started) {
            // Unregister and unbind are paired with the registration and binding in onCreate,
            // which happen only when started is true.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
            unbindService(teclaEConnection);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login has either opened a new MainActivity or been left with back.
        if (requestCode == Tecla.RequestCodes.REQUEST_LOGIN) {
            // Request code REQUEST_LOGIN is the only one this activity starts for a result.
            finish();
        }
    }

    /* ---------- Sections ---------- */

    /**
     * Shows a top-level section. The Tecla-e section needs Bluetooth and location first; it is
     * kept as the active section only once a Tecla-e is linked (setTeclaESettingsAsActiveFragment).
     */
    public void setActiveFragment(int section) {
        switch (section) {
            case SECTION_MONITOR:
                showSection(section, new MonitorFragment());
                break;
            case SECTION_TECLAE:
                // No service yet, so the request is remembered and onServiceConnected calls this
                // method again.
                if (mTeclaEHardwareManager == null) {
                    pendingTeclaE = true;
                    break;
                }
                // The section is shown only from onSuccess, after checkRequirements has passed for
                // the scan action.
                checkRequirements(new Intent(Actions.ACTION_TECLA_SCAN), new RequirementsCallback() {
                    @Override
                    public void onSuccess(Intent intent) {
                        showSection(SECTION_TECLAE, new TeclaEFragment());
                    }

                    @Override
                    public void onFailure(String failReason) {
                        showFailureReason(failReason);
                        int active = Tecla.persistence.getActiveFragment();
                        // Falls back to the stored section, or to the remote if the stored one is
                        // Tecla-e itself, so a failure cannot loop back into this case.
                        setActiveFragment(active == SECTION_TECLAE ? SECTION_REMOTE : active);
                    }
                });
                break;
            case SECTION_SETTINGS:
                showSection(section, new FullSettingsFragment());
                break;
            // Any other value, SECTION_REMOTE included, shows a fresh remote with edit mode off
            // and the first tab highlighted.
            default:
                remoteFragment = new RemoteFragment();
                ((ToggleButton) findViewById(R.id.edit_toggle)).setChecked(false);
                showSection(SECTION_REMOTE, remoteFragment);
                highlightTab(0);
                break;
        }
    }

    private void showSection(int section, Fragment fragment) {
        // Tecla-e is never stored here, so a restart reopens it only after
        // setTeclaESettingsAsActiveFragment has stored it.
        if (section != SECTION_TECLAE) {
            Tecla.persistence.setActiveFragment(section);
        }
        for (int i = 0; i < sections.length; i++) {
            sections[i].setSelected(i == section);
        }
        // Each section starts with the header bar hidden; fragments that need it call
        // showTeclaHeader.
        hideTeclaHeader();
        tabBar.setVisibility(section == SECTION_REMOTE ? View.VISIBLE : View.GONE);
        FragmentManager fm = getSupportFragmentManager();
        // Screens opened inside the previous section are dropped.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitAllowingStateLoss lets the switch happen even after state has been saved, as from
        // the service callback; in that case the change may not survive a recreation.
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    public void setTeclaESettingsAsActiveFragment() {
        Tecla.persistence.setActiveFragment(SECTION_TECLAE);
    }

    /**
     * Leaves the Tecla-e settings and the screens above it, back to the scan.
     */
    public void closeSettingsFragment() {
        try {
            getSupportFragmentManager().popBackStack(TeclaEFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            Log.d(TAG, "Exception", e);
        }
    }

    public RemoteFragment getRemoteFragment() {
        return remoteFragment;
    }

    public void highlightTab(int page) {
        // For example, page 1 marks the second tab selected at full opacity and dims the other two
        // to 0.6.
        currentTab = page;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == page);
            tabs[i].setAlpha(i == page ? 1f : 0.6f);
        }
    }

    /**
     * Sort mode shows only the current tab, unlocked for display, with the up/down/done toolbar;
     * done stores the new order.
     */
    public void showSortToolbar(boolean show) {
        if (show) {
            sortPage = currentTab;
            sortTab = (RemoteTabFragment) remoteFragment.getRemoteTabFragment();
            // Editing is turned off while sorting, and on done it is set back from the remote's
            // current edit mode.
            sortTab.setIsEditable(false);
            sortTab.setToolbarMode(true, true);
            remoteFragment.setSwipeOnViewpager(false);
        } else {
            sortTab.getButtonsAdapter().updateItems();
            sortTab.setToolbarMode(false, false);
            sortTab.resetClickedPosition();
            sortTab.setIsEditable(remoteFragment.isEditMode());
            remoteFragment.setSwipeOnViewpager(true);
            // Returns to the page saved when sorting began.
            remoteFragment.selectTab(sortPage);
        }
        // Sort mode swaps the tab bar and the section bar for the sort toolbar, and done swaps
        // them back.
        sortToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        tabBar.setVisibility(show ? View.GONE : View.VISIBLE);
        sectionBar.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /* ---------- Header bar ---------- */

    public void showTeclaHeader(String title) {
        headerTitle.setText(title);
        teclaHeader.setVisibility(View.VISIBLE);
    }

    public void showTeclaHeader(int resId) {
        showTeclaHeader(getString(resId));
    }

    public void hideTeclaHeader() {
        teclaHeader.setVisibility(View.GONE);
    }

    public void setTeclaHeaderOnBackClickListener(View.OnClickListener listener) {
        findViewById(R.id.header_back).setOnClickListener(listener);
    }

    /**
     * A null listener hides the action button.
     */
    public void setTeclaHeaderOnActionClickListener(View.OnClickListener listener) {
        headerAction.setOnClickListener(listener);
        // Visibility follows the listener, so passing null both clears the click handling and
        // hides the button.
        headerAction.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setTeclaHeaderOnActionClickListener(View.OnClickListener listener, String contentDescription) {
        setTeclaHeaderOnActionClickListener(listener);
        // The content description is set after the listener, so it applies whether or not the
        // button is shown.
        headerAction.setContentDescription(contentDescription);
    }

    /* ---------- Command wizard ---------- */

    private void showDialog(DialogFragment dialog, Bundle args, String tag) {
        // Arguments are set before show, so the dialog reads them when it is created.
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), tag);
    }

    public void showCommandPicker(boolean replace) {
        // replaceButton is kept here and in the current tab until cancelCommandConfig clears both,
        // and showSummary passes it to the summary.
        replaceButton = replace;
        ((RemoteTabFragment) remoteFragment.getRemoteTabFragment()).setReplace(replace);
        Bundle args = new Bundle();
        args.putInt(Tecla.Args.COMMAND_PICKER_TITLE, replace ? R.string.main_replace_button : R.string.main_add_button);
        showDialog(new CommandPickerFragment(), args, CommandPickerFragment.TAG);
    }

    public void showSummary(ButtonModel button) {
        Bundle args = new Bundle();
        args.putSerializable(Tecla.Args.SUMMARY_BUTTON, button);
        // The summary learns from this flag whether it adds a new button or replaces the selected
        // one.
        args.putBoolean(Tecla.Args.SUMMARY_REPLACE_BUTTON, replaceButton);
        showDialog(new SummaryFragment(), args, SummaryFragment.TAG);
    }

    public void showItemPicker(int titleRes, int subtitleRes, ArrayList<ButtonModel> items) {
        Bundle args = new Bundle();
        args.putInt(Tecla.Args.ITEM_PICKER_TITLE, titleRes);
        args.putInt(Tecla.Args.ITEM_PICKER_SUBTITLE, subtitleRes);
        args.putSerializable(Tecla.Args.ITEM_PICKER_ITEMS, items);
        showDialog(new ItemPickerFragment(), args, ItemPickerFragment.TAG);
    }

    /**
     * A contact's number or e-mail: a call goes to the summary, a message or e-mail to the
     * composer first. Other items (apps) go to the summary.
     */
    public void onClickItemPicker(ButtonModel button) {
        String action = button.getAction();
        if (action.equals(RECEIVER + "ACTION_CALL_CONTACT") || action.equals(RECEIVER + "ACTION_MESSAGE_CONTACT")
                || action.equals(RECEIVER + "ACTION_EMAIL_CONTACT")) {
            // The picker listed the number or e-mail; the button is named after the contact.
            Intent intent = button.getIntent();
            // For example, first name "Ann" and last name "Lee" give the button name "Ann/Lee".
            button.setName(intent.getStringExtra(RECEIVER + "EXTRA_CONTACT_FIRST_NAME") + "/"
                    + intent.getStringExtra(RECEIVER + "EXTRA_CONTACT_LAST_NAME"));
        }
        // Message and e-mail buttons need text first, so they go to the composer instead of
        // straight to the summary.
        if (action.equals(RECEIVER + "ACTION_MESSAGE_CONTACT") || action.equals(RECEIVER + "ACTION_EMAIL_CONTACT")) {
            Bundle args = new Bundle();
            args.putSerializable(Tecla.Args.SUMMARY_BUTTON, button);
            showDialog(new ComposeMessageFragment(), args, ComposeMessageFragment.TAG);
        } else {
            showSummary(button);
        }
    }

    public void finishCommandConfig() {
        // Finishing closes the wizard the same way as cancelling.
        cancelCommandConfig();
    }

    /**
     * Closes every wizard dialog; nothing is saved.
     */
    public void cancelCommandConfig() {
        // Every DialogFragment the manager holds is dismissed, whichever wizard step opened it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
        replaceButton = false;
        // The remote may not be attached, for example when another section is showing, so the tab
        // is reset only when it is.
        if (remoteFragment != null && remoteFragment.isAdded()) {
            ((RemoteTabFragment) remoteFragment.getRemoteTabFragment()).setReplace(false);
        }
    }

    public void setChoosePickerSearched(String text) {
        choosePickerSearched = text;
    }

    /**
     * Lists the chosen contact's numbers (call, message) or e-mails.
     */
    public void onClickChoosePicker(ContactModel contact) {
        boolean email = Actions.ACTION_EMAIL_CONTACT.equals(contactOperation);
        // E-mail and call map to their own actions; any other operation is treated as a message.
        String action = email ? "ACTION_EMAIL_CONTACT"
                : Actions.ACTION_CALL_CONTACT.equals(contactOperation) ? "ACTION_CALL_CONTACT" : "ACTION_MESSAGE_CONTACT";
        ArrayList<ButtonModel> items = new ArrayList<>();
        for (ContactModel entry : contacts) {
            // Entries are matched by first and last name, so every stored number or e-mail under
            // that name becomes one item.
            if (!entry.getFirstName().equals(contact.getFirstName()) || !entry.getLastName().equals(contact.getLastName())) {
                continue;
            }
            // The item's button intent carries the prefixed action and extras that
            // onClickItemPicker and RemoteReceiver read.
            Intent intent = RemoteReceiver.getIntent(RECEIVER + action);
            if (email) {
                intent.putExtra(RECEIVER + "EXTRA_EMAIL_ADDRESS", entry.getEmail());
            } else {
                intent.putExtra(RECEIVER + "EXTRA_PHONE_NUMBER", entry.getPhoneNumber());
                intent.putExtra(RECEIVER + "EXTRA_PHONE_NUMBER_TYPE", entry.getPhoneType());
            }
            intent.putExtra(RECEIVER + "EXTRA_CONTACT_FIRST_NAME", entry.getFirstName());
            intent.putExtra(RECEIVER + "EXTRA_CONTACT_LAST_NAME", entry.getLastName());
            ButtonModel button = new ButtonModel(intent);
            // E-mail items are labelled with the address, and phone items with the number followed
            // by its type label.
            button.setName(email ? entry.getEmail() : entry.getPhoneNumber() + " " + entry.getPhoneType());
            button.setImage(entry.getPictureName());
            items.add(button);
        }
        // The title follows the same three-way choice as the action above.
        int title = email ? R.string.email_contact : action.equals("ACTION_CALL_CONTACT") ? R.string.call_contact : R.string.message_contact;
        showItemPicker(title, email ? R.string.choose_email : R.string.choose_number, items);
    }

    /**
     * Reads the phone's contacts with a number (call, message) or an e-mail, one entry each, and
     * opens the contact picker with one row per contact.
     */
    private void showContacts(String operation) {
        contactOperation = operation;
        boolean email = Actions.ACTION_EMAIL_CONTACT.equals(operation);
        // Phone.TYPE and Phone.LABEL are shared columns that the e-mail table also has, so one
        // projection serves both tables; indexes 0 to 5 below follow its order.
        String dataColumn = email ? ContactsContract.CommonDataKinds.Email.ADDRESS : ContactsContract.CommonDataKinds.Phone.NUMBER;
        Uri uri = email ? ContactsContract.CommonDataKinds.Email.CONTENT_URI : ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY, dataColumn,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.Data.PHOTO_THUMBNAIL_URI};
        contacts = new ArrayList<>();
        ArrayList<ContactModel> rows = new ArrayList<>();
        HashSet<String> names = new HashSet<>();
        StorageUtil storageUtil = new StorageUtil(this);
        // Sorting by display name lists the picker alphabetically.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, ContactsContract.Data.DISPLAY_NAME_PRIMARY + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // Rows without a display name are skipped entirely.
                if (name == null) {
                    continue;
                }
                // The name is split at the first space only: "Mary Ann Smith" gives first name
                // "Mary" and last name "Ann Smith", and a single word leaves the last name empty.
                String[] parts = name.split(" ", 2);
                ContactModel contact = new ContactModel();
                contact.setFirstName(parts[0]);
                contact.setLastName(parts.length > 1 ? parts[1] : "");
                if (email) {
                    contact.setEmail(cursor.getString(2));
                } else {
                    contact.setPhoneNumber(cursor.getString(2));
                    // getTypeLabel gives the localized type, or the row's own label when the type
                    // is custom.
                    contact.setPhoneType(ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), cursor.getInt(3), cursor.getString(4)).toString());
                }
                // The picture file is named by contact id, so all rows of one contact share it. An
                // existing file is reused, otherwise the thumbnail is copied, and the picture name
                // is set only if one of these succeeds.
                String pictureName = "contact_" + cursor.getString(0) + ".png";
                if (cursor.getString(5) != null && (storageUtil.existFile(pictureName)
                        || storageUtil.saveFile(pictureName, readBytes(Uri.parse(cursor.getString(5)))))) {
                    contact.setPictureName(pictureName);
                }
                contacts.add(contact);
                // HashSet.add returns false for a name already seen, so the picker gets one row
                // per display name while contacts keeps every row.
                if (names.add(name)) {
                    rows.add(contact);
                }
            }
            cursor.close();
        }
        int title = email ? R.string.email_contact : Actions.ACTION_CALL_CONTACT.equals(operation) ? R.string.call_contact : R.string.message_contact;
        Bundle args = new Bundle();
        args.putInt(Tecla.Args.ITEM_PICKER_TITLE, title);
        args.putInt(Tecla.Args.ITEM_PICKER_SUBTITLE, R.string.main_choose_contact);
        args.putSerializable(Tecla.Args.ITEM_PICKER_ITEMS, rows);
        ChooseFragment chooseFragment = new ChooseFragment();
        // The last search text is restored before the dialog is shown.
        chooseFragment.setSearchedText(choosePickerSearched);
        showDialog(chooseFragment, args, ChooseFragment.TAG);
    }

    /**
     * Copies the stream into memory in 4096-byte chunks and returns null on any exception, which
     * showContacts passes on to saveFile.
     */
    private byte[] readBytes(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Contact picture not read", e);
            return null;
        }
    }

    /* ---------- Alexa, Harmony, IFTTT and other gates ---------- */

    public void showAlexaPicker() {
        showDialog(new AlexaPickerFragment(), new Bundle(), AlexaPickerFragment.TAG);
    }

    public void showAlexaCommand() {
        showDialog(new AlexaCommandFragment(), new Bundle(), AlexaCommandFragment.TAG);
    }

    /**
     * initial: the wizard's Harmony step, which lists the hub's activities; otherwise the
     * ACTION_HARMONY intent of a pressed button, whose action is sent. An unlinked account is
     * linked first.
     */
    public void checkHarmonyRequirements(boolean initial, Intent intent) {
        // Both kinds of request go through executeAction, so the requirements check runs before
        // the Harmony step.
        executeAction(initial ? new Intent(Actions.ACTION_HARMONY_INITIAL) : intent);
    }

    public void showHarmonyActions(HarmonyActivityEntity activityEntity) {
        Bundle args = new Bundle();
        args.putSerializable(Tecla.Args.ITEM_PICKER_ITEMS, activityEntity);
        showDialog(new HarmonyActionsFragment(), args, HarmonyActionsFragment.class.getSimpleName());
    }

    /**
     * Asks for the Harmony authorization in the OAuth dialog, keeps the token and then goes on
     * with the Harmony step that needed it (initial or intent) before telling the listener.
     */
    public void linkHarmony(final boolean initial, final Intent intent, final HarmonyLoginListener listener) {
        // The OAuth dialog is shown on the UI thread, while the code is awaited on a worker
        // thread; the result is handled back on the UI thread, where dialogs and messages can be
        // shown.
        final OAuthDialogController controller = new OAuthDialogController(getSupportFragmentManager(), false);
        controller.requestAuthorization(HarmonyClient.getInstance().getAuthorizationUrl());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String code = controller.waitForExplicitCode();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // These two values end the flow with a message and no token request, and
                        // the listener is still told.
                        if ("unsupported_response_type".equals(code) || "user_cancelled".equals(code)) {
                            showMessage(getString("user_cancelled".equals(code) ? R.string.cancelled : R.string.harmony_generic_error));
                            if (listener != null) {
                                listener.onComplete();
                            }
                            return;
                        }
                        HarmonyClient.getInstance().requestToken(code, new HarmonyClient.OnTokenListener() {
                            @Override
                            public void onSuccess(String token) {
                                // The token is stored before the waiting step continues.
                                Tecla.persistence.setHarmonyToken(token);
                                // An initial request goes on to the activity list, while a
                                // button's intent is sent as its action.
                                if (initial) {
                                    showHarmonyActivities();
                                } else if (intent != null) {
                                    sendHarmonyAction(intent);
                                }
                                if (listener != null) {
                                    listener.onComplete();
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e(TAG, "Harmony token", e);
                                showMessage(getString(R.string.harmony_generic_error));
                                if (listener != null) {
                                    listener.onComplete();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    private void showHarmonyActivities() {
        HarmonyClient.getInstance().getActivities(new HarmonyClient.OnActivitiesListener() {
            @Override
            public void onSuccess(ArrayList<HarmonyActivityEntity> list) {
                Bundle args = new Bundle();
                args.putSerializable(Tecla.Args.ITEM_PICKER_ITEMS, list);
                // The hub's activities are shown in a picker, from which showHarmonyActions opens
                // the chosen activity's actions.
                showDialog(new HarmonyActivitiesFragment(), args, HarmonyActivitiesFragment.TAG);
            }

            @Override
            public void onError(Exception e) {
                showMessage(getString(R.string.harmony_generic_error));
            }
        });
    }

    private void sendHarmonyAction(Intent intent) {
        // The intent must carry a HarmonyActivityEntity under EXTRA_HARMONY; its hub, activity and
        // action are what is sent.
        HarmonyActivityEntity entity = (HarmonyActivityEntity) intent.getSerializableExtra(Tecla.Extras.EXTRA_HARMONY);
        HarmonyClient.getInstance().sendAction(entity.getHubId(), entity.getActivityId(), String.valueOf(entity.getAction()),
                new HarmonyClient.OnCommandListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Harmony action sent");
                    }

                    @Override
                    public void onError(Exception e) {
                        showMessage(getString(R.string.harmony_generic_error));
                    }
                });
    }

    public void checkIftttRequirements() {
        // Like Harmony, the IFTTT setup step goes through executeAction so its requirements are
        // checked first.
        executeAction(new Intent(Actions.ACTION_IFTTT_INITIAL));
    }

    public void checkSwitchConfigRequirements(final SummarySwitchFragment.CheckRequirements listener) {
        checkRequirements(new Intent(Actions.ACTION_SWITCH_CONFIG), new RequirementsCallback() {
            @Override
            public void onSuccess(Intent intent) {
                // On success the switch screen continues; on failure only the reason is shown.
                listener.onSuccess();
            }

            @Override
            public void onFailure(String failReason) {
                showFailureReason(failReason);
            }
        });
    }

    public void checkMandatoryUpgradeRequirement(final TeclaEFragment.OnShowSettingsListener listener) {
        checkRequirements(new Intent(Actions.ACTION_MANDATORY_UPGRADE), new RequirementsCallback() {
            @Override
            public void onSuccess(Intent intent) {
                // Settings open only when the mandatory-upgrade requirement passes.
                listener.showSettings();
            }

            @Override
            public void onFailure(String failReason) {
                showFailureReason(failReason);
            }
        });
    }

    /**
     * False while the linked Tecla-e runs a firmware older than the manifest's mandatory version.
     */
    @Override
    protected boolean shouldShowSettingsOrUpdateFirmwareMandatory() {
        // For example, mandatory "12" with versionFrom 11 gives false. No service, no mandatory
        // value, or a value that is not a number gives true.
        String mandatory = mTeclaEHardwareManager == null ? null : mTeclaEHardwareManager.getUrl("mandatory");
        try {
            return mandatory == null || mTeclaEHardwareManager.versionFrom >= Integer.parseInt(mandatory);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Runs a main.* action once its requirements are met; on failure the reason is shown.
     */
    public void executeAction(final Intent intent) {
        checkRequirements(intent, new RequirementsCallback() {
            @Override
            public void onSuccess(Intent data) {
                // The intent performed is the one passed in, not the one handed to onSuccess.
                performAction(intent);
            }

            @Override
            public void onFailure(String failReason) {
                showFailureReason(failReason);
            }
        });
    }

    private void performAction(Intent intent) {
        // Actions not listed here, such as the scan or switch-config checks, do nothing once their
        // requirements pass.
        switch (intent.getAction()) {
            case Actions.ACTION_GET_CONTACTS:
                showContacts(intent.getStringExtra(Tecla.Extras.EXTRA_OPERATION));
                break;
            case Actions.ACTION_CALL_CONTACT:
                // ACTION_CALL places the call directly instead of opening the dialer.
                startAction(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + intent.getStringExtra(Tecla.Extras.EXTRA_PHONE_NUMBER))));
                break;
            case Actions.ACTION_MESSAGE_CONTACT:
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + intent.getStringExtra(Tecla.Extras.EXTRA_PHONE_NUMBER)));
                // Messaging apps read the prefilled text from the "sms_body" extra.
                sms.putExtra("sms_body", intent.getStringExtra(Tecla.Extras.EXTRA_MESSAGE_CONTENT));
                startAction(sms);
                break;
            case Actions.ACTION_EMAIL_CONTACT:
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + intent.getStringExtra(Tecla.Extras.EXTRA_EMAIL_ADDRESS)));
                mail.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra(Tecla.Extras.EXTRA_MESSAGE_SUBJECT));
                mail.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Tecla.Extras.EXTRA_MESSAGE_CONTENT));
                startAction(mail);
                break;
            case Actions.ACTION_RECENT_APPS:
            case Actions.ACTION_NOTIFICATIONS:
                int globalAction = Actions.ACTION_RECENT_APPS.equals(intent.getAction())
                        ? AccessibilityService.GLOBAL_ACTION_RECENTS : AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
                // The global action is performed through the accessibility service; a false result
                // shows the failure message.
                if (!TeclaAccess.performAction(globalAction)) {
                    showMessage(getString(R.string.main_action_failed));
                }
                break;
            case Actions.ACTION_LAUNCH_iOS_APP:
                showMessage(getString(R.string.main_ios_app_not_available));
                break;
            case Actions.ACTION_ALEXA_RECORD:
                Bundle args = new Bundle();
                args.putString(Tecla.Args.ARG_MESSAGE, getString(R.string.alexa_talk_listen));
                showDialog(new AlexaFragment(), args, AlexaFragment.TAG);
                break;
            case Actions.ACTION_ALEXA_COMMAND:
                AlexaHelper alexaHelper = AlexaHelper.getInstance();
                // The helper is given this activity before each text command is sent.
                alexaHelper.setActivity(this);
                alexaHelper.sendTextCommand(intent.getStringExtra(Tecla.Extras.EXTRA_ALEXA_TEXT));
                break;
            case Actions.ACTION_HARMONY_INITIAL:
            case Actions.ACTION_HARMONY:
                boolean initial = Actions.ACTION_HARMONY_INITIAL.equals(intent.getAction());
                // WaitActivity only brings the network; the account is linked here.
                if (!Tecla.persistence.isHarmonyLinked()) {
                    // An unlinked account is linked first, and the button's intent is passed only
                    // for a non-initial request, so it can be sent after the token arrives.
                    linkHarmony(initial, initial ? null : intent, null);
                } else if (initial) {
                    showHarmonyActivities();
                } else {
                    sendHarmonyAction(intent);
                }
                break;
            case Actions.ACTION_IFTTT_INITIAL:
                showDialog(new IftttConfigurationFragment(), new Bundle(), IftttConfigurationFragment.TAG);
                break;
            case Actions.ACTION_IFTTT:
                sendIfttt(intent);
                break;
        }
    }

    /**
     * startActivity throws when no app handles the intent; the user then sees the generic failure
     * message.
     */
    private void startAction(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(getString(R.string.main_action_failed));
        }
    }

    /**
     * Posts the trigger off the UI thread. An error reply is shown; a success shows the info
     * dialog unless the user asked not to see it again.
     */
    private void sendIfttt(Intent intent) {
        final String preference = intent.getStringExtra(Tecla.Extras.EXTRA_IFTTT_PREFERECE);
        final String name = intent.getStringExtra(Tecla.Extras.EXTRA_IFTTT);
        // The info dialog is shown by default when the intent does not say otherwise.
        final boolean showDialog = intent.getBooleanExtra(Tecla.Extras.EXTRA_IFTTT_SHOW_DIALOG, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    IFTTTResponse response = new IFTTTServiceCall().post(new IFTTTRequest(preference, name));
                    // Only an IftttResponseError counts as failure; any other response is treated
                    // as sent.
                    error = response instanceof IftttResponseError ? ((IftttResponseError) response).getError() : null;
                } catch (Exception e) {
                    Log.e(TAG, "IFTTT", e);
                    // A thrown exception is reported with the generic failure text instead of the
                    // exception's own message.
                    error = getString(R.string.main_action_failed);
                }
                // Copied into a final local so the UI-thread runnable can read it.
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            showMessage(message);
                        } else if (showDialog) {
                            // The dialog names the sent trigger and offers a checkbox not to show
                            // it again.
                            Tecla.showComplexDialogMessage(MainActivity.this, getString(R.string.main_ifttt_sent, name),
                                    getString(R.string.ifttt_dialog_checkbox), getString(R.string.ok_string),
                                    new Tecla.AlertInterface() {
                                        @Override
                                        public void onButtonClicked(boolean yesButton) {
                                            ((RemoteTabFragment) remoteFragment.getRemoteTabFragment()).setIftttNotShowDialog();
                                        }
                                    });
                        }
                    }
                });
            }
        }).start();
    }
}
