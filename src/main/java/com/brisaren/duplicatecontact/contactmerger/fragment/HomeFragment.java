/*
 * Shows the main screen, which lists contact groups and lets the user select, sort, delete and
 * export them. Each start runs a duplicate-finder task on this fragment. updateList installs a
 * fresh adapter over a given group list, and the floating menu buttons then change selection and
 * order through that adapter. Static fields hold the account map, the sort direction and the
 * backup-path helper for other code to read. Dialog, progress and ad helpers are public for
 * callers, and updateList expects onStart to have found the list view first, since it calls
 * setAdapter on it.
 */
package com.brisaren.duplicatecontact.contactmerger.fragment;

import app.contacts.AccountTypeInfo;
import app.contacts.ContactAdapter;
import app.contacts.ContactGroup;
import app.contacts.DeleteContactsTask;
import app.contacts.DuplicateFinderTask;
import app.contacts.ExportTask;
import app.contacts.InterstitialAdHelper;
import app.contacts.NetworkChecker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisaren.duplicatecontact.contactmerger.R;
import com.brisaren.duplicatecontact.contactmerger.backup.SettingsFragment;
import com.brisaren.duplicatecontact.contactmerger.helper.MyApp;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class HomeFragment extends Fragment {

    /**
     * Generic data column names, in the same order as their entries in contactProjection.
     */
    public final static String[] dataColumns = { "data2", "data3", "data1" };
    /**
     * For phone rows, data1 is the number, data2 the type and data3 the custom label. The order
     * here matches dataColumns, followed by the lookup key and account fields.
     */
    public final static String[] contactProjection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME, "data2", "data3", "data1", ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE };
    /**
     * Four-digit zero-padded index for backup file names, so index 7 formats as 0007.
     */
    public static DecimalFormat indexFormat = new DecimalFormat("0000");
    /**
     * Shared sort direction. The sort button passes the current value to the adapter and then
     * flips it, so the first press sorts with true.
     */
    public static boolean sortByName = true;
    /**
     * Keyed by AccountTypeInfo.accountKey and rebuilt by loadAccounts. Being static, it is shared
     * by every instance of this fragment.
     */
    public static HashMap<String, AccountTypeInfo> accounts = new HashMap<>();
   
    public static String errorMessage = "";
    public ContactAdapter adapter = null;
    private ArrayList<ContactGroup> contacts = new ArrayList<>();
    private ListView listView = null;
    /**
     * toggleMode passes this to setAllSelected and then flips it, so successive presses alternate
     * true, false, true, starting with true.
     */
    public boolean selectionMode = true;
    /**
     * showAll sets this false and showSelected sets it back to true. The buttons check it to undo
     * a duplicate selection before acting.
     */
    public boolean showingAll = true;
    NetworkChecker networkChecker = null;
    FloatingActionMenu fabMenu;
    FloatingActionButton exportFab;
    FloatingActionButton sortFab;
    FloatingActionButton showAllFab;
    RelativeLayout infoLayout = null;

    /**
     * Falls back only on null; an empty string is returned as it is.
     */
    public static String orDefault(String stringValue, String defaultValue) {
        return stringValue == null ? defaultValue : stringValue;
    }

    /**
     * Returns the first name of the form NNNN_backup.vcf, or NNNN_deleted.vcf when forDeleted is
     * true, that does not yet exist at the external storage root. It tries 0000 through 0999 in
     * order. For example, if 0000_backup.vcf and 0001_backup.vcf exist, the result ends in
     * 0002_backup.vcf. If all thousand exist, the last path tried, ending in 0999, is returned
     * even though that file exists.
     */
    public static String nextBackupPath(boolean forDeleted) {

        String storagePath = Environment.getExternalStorageDirectory().getPath();
        String path = null;
        String sfx;
        String sfxDelete = "_deleted";
        String sfxBackup = "_backup";
        String ext = ".vcf";
        String pfx = storagePath + "/";

        // Search for unused file name.
        for (int i = 0; i < 1000; i++) {
            sfx = (forDeleted ? sfxDelete : sfxBackup);
            path = pfx + indexFormat.format(i) + sfx + ext;
            File file = new File(path);
            if (!file.exists()) {
                return path;
            }
        }

        return path;
    }

    /**
     * The close icon only hides the info panel; nothing in this class shows it again.
     */
    private View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	infoLayout.setVisibility(View.GONE);
            }
        };
    }

    // use to switch selection mode default all selected
    private void toggleMode() {
        // A duplicate selection made by showAll is undone first through showSelected, which also
        // resets the show button label.
        if (!showingAll)
            showSelected();
        adapter.setAllSelected(selectionMode);
        selectionMode = !selectionMode;
        // Starts an export task once the selection and the flag have both changed.
        loadContacts();
    }

    /**
     * Rebuilds the static account map from scratch. A pseudo entry named PHONE with no description
     * goes in first, then one entry for each device account. Entries with equal keys replace
     * earlier ones, so the map can hold fewer entries than there are accounts.
     */
    private void loadAccounts() {
        accounts.clear();

        AccountTypeInfo pseudoAccount = new AccountTypeInfo(getActivity(), "PHONE", null);
        accounts.put(AccountTypeInfo.accountKey(pseudoAccount), pseudoAccount);

        Account[] accountList = AccountManager.get(getActivity()).getAccounts();
        AuthenticatorDescription[] accountTypes = AccountManager.get(getActivity()).getAuthenticatorTypes();

        for (int i = 0; i < accountList.length; i++) {
            // Accounts of type com.android.localphone get no entry of their own.
            if (!"com.android.localphone".equals(accountList[i].type)) {
                AccountTypeInfo account = new AccountTypeInfo(getActivity(), accountList[i].name, AccountTypeInfo.findDescription(accountList[i].type, accountTypes));
                accounts.put(AccountTypeInfo.accountKey(account), account);
            }
        }

    }

    /**
     * Finds the floating menu buttons and wires their actions. Each action closes the menu with
     * animation before it acts. exportFab runs toggleMode.
     */
    private void bindViews(View view) {
        fabMenu = view.findViewById(R.id.material_design_android_floating_action_menu);
        exportFab = view.findViewById(R.id.fab_export);
        sortFab = view.findViewById(R.id.fab_sort_by_name);
        showAllFab = view.findViewById(R.id.fab_show_all);
        exportFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                fabMenu.close(true);
                toggleMode();
            }
        });
        sortFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                fabMenu.close(true);
                if (!showingAll)
                    showSelected();
                // The adapter sorts by the current flag, and the label is then set from the
                // flipped value. With the starting value true, the first press sorts with true,
                // the flag becomes false, and the label shows the sortbynumber string.
                adapter.sortContacts(sortByName);
                sortByName = (!(sortByName));
                if (sortByName) {
                    sortFab.setLabelText(getActivity().getString(R.string.sortbyname));
                } else {
                    sortFab.setLabelText(getActivity().getString(R.string.sortbynumber));
                }

            }
        });
        showAllFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                fabMenu.close(true);
                // When showingAll is true, showAll selects duplicates and sets the show_all label.
                // Otherwise showSelected clears the selection, and the show_sel label is set again
                // here.
                if (showingAll)
                    showAll();
                else {
                    showSelected();
                    showAllFab.setLabelText(getActivity().getString(R.string.show_sel));
                }

            }
        });
    }

    public void loadContacts() {

        // Starts a new ExportTask bound to this fragment on each call and returns without waiting
        // for it.
        new ExportTask(this).execute();
    }

    public void deleteSelected() {
        // Starts a new delete task on each call. The confirm dialog calls this only after the user
        // presses Yes.
        new DeleteContactsTask(this).execute();
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so one of the two buttons must
     * be pressed. Both buttons offer an ad, and only Yes deletes.
     */
    public void showDeleteConfirm() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyDialogTheme));
        builder.setMessage(getString(R.string.are_you_sure_to_proceed)).setTitle(getString(R.string.confirm_delete)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteSelected();

                        showInterstitialAd();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showInterstitialAd();
                    }
                });

        final AlertDialog alert = builder.create();

        // getButton returns the buttons only once the dialog is shown, so the colours are set
        // after show.
        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.back));
    }

    /**
     * Marks the list as filtered and asks the adapter to select duplicates. The label changes so
     * the button reads show_all until the next press calls showSelected.
     */
    public void showAll() {
        showingAll = false;
        showAllFab.setLabelText(getActivity().getString(R.string.show_all));
        adapter.selectDuplicates();
    }

    public void showSelected() {
        showingAll = true;
        showAllFab.setLabelText(getActivity().getString(R.string.show_sel));
        adapter.clearSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main, container, false);
        networkChecker = new NetworkChecker(getActivity());
        // Copies three settings into SettingsFragment's static fields each time a view is made.
        // Saving to storage defaults to true, number normalizing to false and the account filter
        // to null.
        SettingsFragment.saveToStorage = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("SAVESDCARD", true);
        SettingsFragment.normalizeNumbers = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("REMOVEPREF", false);
        SettingsFragment.accountFilter = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("PREFACCOUNTSAVE", null);
        infoLayout = view.findViewById(R.id.info_layout);
        // A new view holds a new list, which onStart looks up again.
        listView = null;
        ImageView cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(createCloseListener());
        bindViews(view);
        // An ad may be offered each time a view is created.
        showInterstitialAd();
        return view;
    }

    public void scanContacts() {
        new DuplicateFinderTask(this).execute();
    }

    public void updateList(ArrayList<ContactGroup> contacts) {
        this.contacts = contacts;
        // Each call builds a new adapter, so selection and sort state held by the previous adapter
        // do not carry over.
        adapter = new ContactAdapter(getActivity(), this.contacts);
        listView.setAdapter(adapter);
    }

    public ContactAdapter getAdapter() {
        return adapter;
    }

    /**
     * Offers an ad about half the time, since randomInRange(1, 2) returns 1 or 2 with equal
     * chance. When the device is online and home ads are enabled, the shared helper is created
     * once and kept on MyApp. If it is neither loaded nor loading, a load starts and nothing is
     * shown this time. A loaded ad is shown on a later call that also passes the coin flip. Any
     * exception is swallowed.
     */
    public void showInterstitialAd() {
    	
        if (randomInRange(1, 2) == 2) {
            if (networkChecker.isOnline()) {
                if (MyApp.getInstance(getActivity()).config.showHomeAds) {
                    try {
                        if (MyApp.getInstance(getActivity()).interstitialAd == null) {
                            MyApp.getInstance(getActivity()).interstitialAd = new InterstitialAdHelper(getActivity());
                            MyApp.getInstance(getActivity()).interstitialAd.setAdUnitId(getString(R.string.inter_ad));
                        }
                        if (MyApp.getInstance(getActivity()).interstitialAd != null && !MyApp.getInstance(getActivity()).interstitialAd.isLoaded() && !MyApp.getInstance(getActivity()).interstitialAd.isLoading()) {
                            MyApp.getInstance(getActivity()).interstitialAd.loadAd(MyApp.getInstance(getActivity()).adRequest);
                        } else {
                            if (MyApp.getInstance(getActivity()).interstitialAd.isLoaded()) {
                                MyApp.getInstance(getActivity()).interstitialAd.show();
                            }
                        }
                    } catch (Exception io) {
                        // ad errors are ignored
                    }
                }
            }
        }
    }

    /**
     * Both ends are inclusive: nextInt(max - min + 1) yields 0 to max - min, which is then shifted
     * by min. For 1 and 2 this is nextInt(2) + 1. If max is less than min, the bound is zero or
     * less and nextInt throws IllegalArgumentException.
     */
    public int randomInRange(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callback = null;
    }

    public interface FragmentCallback {
    }

    private FragmentCallback callback;

    private String firstArg;
    private String secondArg;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields stay null.
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    /**
     * Shows a message with a single OK button that cannot be cancelled. Pressing OK offers an ad.
     */
    public void showMessage(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyDialogTheme));
        builder.setMessage(message).setTitle(title).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showInterstitialAd();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.back));
    }

    /**
     * The dialog uses a horizontal, determinate bar and cannot be cancelled. It is returned so the
     * caller can update and dismiss it.
     */
    public ProgressDialog showProgress(String title, String message) {
        final ProgressDialog progress = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.MyDialogTheme));
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle(title);
        progress.setMessage(message);
        progress.show();
        return progress;
    }


    public ContactGroup getContact(int position) {
        // Indexes the stored group list directly, so a position out of range throws
        // IndexOutOfBoundsException.
        return contacts.get(position);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list view, its click listener and the account map are set up on the first start
        // after a view is made. Later starts only rescan.
        if (listView == null) {
            // The list is looked up among the activity's views rather than through this fragment's
            // own view.
            listView = getActivity().findViewById(R.id.myListView);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The clicked row position goes through adapter.toListPosition before it
                    // indexes contacts, so the adapter decides which group a row stands for.
                    ContactGroup item = contacts.get(adapter.toListPosition(position));
                    // The custom toast, with account name, label and icon, is used only when the
                    // group has an account with an icon. Otherwise a plain text toast shows the
                    // label.
                    if (item.getAccount() != null && item.getAccount().getIcon() != null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View layout = inflater.inflate(R.layout.custom_toast, getActivity().findViewById(R.id.toastcustom));

                        TextView title = layout.findViewById(R.id.titletoast);
                        title.setText(item.getAccount().getAccountName());

                        TextView text = layout.findViewById(R.id.texttoast);
                        text.setText(item.getFullLabel());

                        ImageView image = layout.findViewById(R.id.imagetoast);
                        image.setImageDrawable(item.getAccount().getIcon());

                        Toast toast = new Toast(getActivity());
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
               
                    } else {
                        Toast.makeText(getActivity(), item.getFullLabel(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            loadAccounts();
        }

        // Runs on every start, including the first, and only after the list view has been found.
        scanContacts();
    
}
}
