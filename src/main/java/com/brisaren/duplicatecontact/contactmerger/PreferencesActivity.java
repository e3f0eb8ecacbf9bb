package com.brisaren.duplicatecontact.contactmerger;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

import java.util.ArrayList;

import app.contacts.AccountTypeInfo;

/**
 * The settings HomeFragment reads: SAVESDCARD, REMOVEPREF and PREFACCOUNTSAVE.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The first entry, all accounts, removes the key; the others hold an account's key.
        ArrayList<CharSequence> names = new ArrayList<>();
        ArrayList<CharSequence> keys = new ArrayList<>();
        names.add(getString(R.string.pref_all_accounts));
        keys.add("");
        for (AccountTypeInfo account : HomeFragment.accounts.values()) {
            names.add(account.getAccountName());
            keys.add(AccountTypeInfo.accountKey(account));
        }
        ListPreference accountPreference = (ListPreference) findPreference("PREFACCOUNTSAVE");
        accountPreference.setEntries(names.toArray(new CharSequence[0]));
        accountPreference.setEntryValues(keys.toArray(new CharSequence[0]));
        accountPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ("".equals(newValue)) {
                    ((ListPreference) preference).setValue(null);
                    return false;
                }
                return true;
            }
        });
    }
}
