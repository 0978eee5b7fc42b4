/*
 * Pairs an integer code with a key name and resolves its localized text through ConfigManager
 * using the key keyName_code. Static helpers sort lists by code, compare the codes of two lists or
 * two items, and copy lists element by element. Parcelable support writes and reads code and then
 * keyName in that order.
 */
package com.pelrorel.social_core_lib.enumerators;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.config.ConfigManager;

import java.util.ArrayList;

/**
 * Wrapper on a code value together with the key name used for localization.
 * <p>The localization key has the format:
 * <br>keyName + "_" + code</p>
 * <p>Context is needed to recover the localized name as a string. If there is no translation, the key itself is returned.</p>
 */
public class GeneralEnumerator implements Parcelable, Cloneable {

	/**
	 * Prefix of the localization key; the subclass constructors assign it right after calling
	 * super.
	 */
	public String keyName;
	protected int code;

	public GeneralEnumerator() {
	}

	public GeneralEnumerator(int code) {
		this.code = code;
	}

	public GeneralEnumerator(String keyName, int code) {
		this.keyName = keyName;
		this.code = code;
	}

	/**
	 * Example: keyName "hair" with code 2 gives "hair_2"; a null keyName is appended as the text
	 * "null".
	 */
	private String buildKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(keyName).append("_").append(code);
		String key = sb.toString();
		return key;
	}

	public String getLocalizedName(Context context) {
		String result = ConfigManager.getInstance().getLocalizedString(context, buildKey());
		if (result == null) {
			result = buildKey();
		}
		return result;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * True only when the lookup result differs from the key, so a translation identical to the key
	 * counts as missing.
	 */
	public boolean hasLocalizedName (Context context) {
		if (!getLocalizedName(context).equals(buildKey())) {
			return true;
		}
		return false;
	}

	/**
	 * Bubble sort in place by ascending code. Each swap removes the left element and reinserts it
	 * one place to the right, so [3,1] becomes [1,3]. After each pass the largest remaining code
	 * sits at the end, so the scanned length shrinks by one. Sorting stops after a pass with no
	 * swap, and equal codes keep their order.
	 */
	public static void sortByCode(ArrayList<GeneralEnumerator> items) {
		if (items == null || items.isEmpty()) return;
		boolean swapped = true;
		int length = items.size();
		do {
			swapped = false;
			for (int i = 1; i < length; i++) {
				if (items.get(i - 1).getCode() > items.get(i).getCode()) {
					items.add(i, items.remove(i - 1));
					swapped = true;
				}
			}
			length--;
		} while (swapped == true);
	}

	/**
	 * Null lists match only each other. Lists of the same size match when every code in a1 appears
	 * somewhere in a2. Order is ignored and repeat counts are not compared, so codes [1,1] match
	 * [1,2].
	 */
	public static boolean sameCodes(ArrayList<GeneralEnumerator> a1, ArrayList<GeneralEnumerator> a2) {
		if (a1 == null && a2 != null || a1 != null && a2 == null) {
			return false;
		}
		else if (a1 == null && a2 == null) {
			return true;
		}
		else if (a1 == null && a2 != null && a2.isEmpty() || a2 == null && a1 != null && a1.isEmpty()) {
			return true;
		}
		else if (a1.size() == a2.size()) {
			for (GeneralEnumerator itemA1 : a1) {
				boolean found = false;
				for (GeneralEnumerator itemA2 : a2) {
					if (itemA1.getCode() == itemA2.getCode()) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Two nulls count as the same; one null and one item do not; otherwise only the codes are
	 * compared.
	 */
	public static boolean sameCode(GeneralEnumerator g1, GeneralEnumerator g2) {
		if (g1 == null && g2 != null || g1 != null && g2 == null) {
			return false;
		}
		if (g1 == null || g2 == null || g1.getCode() == g2.getCode()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null for a null list; otherwise a new list holding an Object.clone field copy of
	 * each element, which keeps the runtime subclass. If a clone fails, the stack trace is printed
	 * and the list built so far is returned.
	 */
	public static ArrayList<GeneralEnumerator> cloneList(ArrayList<GeneralEnumerator> list) {
		ArrayList<GeneralEnumerator> clone = null;
		if (list != null) {
			clone = new ArrayList<GeneralEnumerator>();
			try {
				for (GeneralEnumerator g : list) {
					clone.add((GeneralEnumerator) g.clone());
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return clone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(code);
		parcel.writeString(keyName);
	}

	/**
	 * Always builds a base GeneralEnumerator, so code and keyName come back but the subclass type
	 * does not.
	 */
	public static final Parcelable.Creator<GeneralEnumerator> CREATOR = new Parcelable.Creator<GeneralEnumerator>() {

		@Override
		public GeneralEnumerator createFromParcel(Parcel parcel) {
			return new GeneralEnumerator(parcel);
		}

		@Override
		public GeneralEnumerator[] newArray(int size) {
			return new GeneralEnumerator[size];
		};
	};

	private GeneralEnumerator(Parcel parcel) {
		code = parcel.readInt();
		keyName = parcel.readString();
	}
}
