/*
 * Describes one contacts account by name, type, display label and icon, taken from the account's
 * authenticator description when findDescription finds one. joinKey and accountKey turn a name and
 * type into the single string that other code compares against a filter and uses to look up
 * accounts.
 */
package app.contacts;

import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.brisaren.duplicatecontact.contactmerger.R;

public class AccountTypeInfo {
	private String type;
	private CharSequence label;
	private Drawable icon;

	private String accountName;

	/**
	 * The default icon is set first so it remains when there is no description or the package's
	 * icon cannot be loaded. With no description and a name other than "PHONE", type and label
	 * stay null.
	 */
	public AccountTypeInfo(Context context, String accountName, AuthenticatorDescription description) {
		this.accountName = accountName;
		icon = ContextCompat.getDrawable(context, R.drawable.logo_contacts);
		if (description != null) {
			type = description.type;
		
			String packageName = description.packageName;
			PackageManager pm = context.getPackageManager();

			if (description.labelId != 0) {
				label = pm.getText(packageName, description.labelId, null);
				if (label == null) {
					label = "";
				}
            } else
            	label = "";

			if (description.iconId != 0) {
				icon = pm.getDrawable(packageName, description.iconId, null);
				if (icon == null) {
					icon = ContextCompat.getDrawable(context, R.drawable.logo_contacts);
				}
            }
		} else if ("PHONE".equals(accountName)) {
			type = "com.android.localphone";
			icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_white_24dp);
		}
	}

	public static AuthenticatorDescription findDescription(
			String accountType, AuthenticatorDescription[] descriptions) {
		for (int i = 0; i < descriptions.length; i++) {
			if (descriptions[i].type.equals(accountType)) {
				return descriptions[i];
			}
		}
		return null;
	}

	public static String accountKey(AccountTypeInfo acc) {
		return joinKey(acc.accountName, acc.type);
	}
	
	/**
	 * Plain concatenation: "PHONE" and "com.android.localphone" give
	 * "PHONE+com.android.localphone", and a null type yields "name+null" for a name of "name".
	 */
	public static String joinKey(String accountName, String accountType) {
		return accountName + "+" + accountType;
	}

	public String getAccountName() {
		return accountName;
	}

	public Drawable getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return accountName;
	}
}
