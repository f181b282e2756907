/*
 * Defines the six report categories, each pairing a fixed numeric code from 1 to 6 with a display
 * label read from BaseActivity.strings. fromCode and fromLabel turn a code or a label back into a
 * constant, and both fall back to OTHER for anything they do not match.
 */
package com.lanveria.customer.service.inform;

import com.lanveria.customer.service.activity.BaseActivity;

/**
 * Types of report.
 */
public enum InformType {
	
	CHEAT {

		@Override
		public int getCode() {
			return 1;
		}

		@Override
		public String toString() {
			return BaseActivity.strings.getCheatText();
		}
		
	},
	ADVERTISEMENT {

		@Override
		public int getCode() {
			return 2;
		}

		@Override
		public String toString() {
			return BaseActivity.strings.getAdvertisementText();
		}
		
	},
	BRUSH {

		@Override
		public int getCode() {
			return 3;
		}

		@Override
		public String toString() {
			return BaseActivity.strings.getBrushText();
		}
		
	},
	TOUBLE {

		@Override
		public int getCode() {
			return 4;
		}

		@Override
		public String toString() {
			return BaseActivity.strings.getTroubleText();
		}
		
	},
	DIRTY {

		@Override
		public int getCode() {
			return 5;
		}

		@Override
		public String toString() {
			return BaseActivity.strings.getDirtyText();
		}
		
	},
	OTHER {

		@Override
		public int getCode() {
			return 6;
		}

		@Override
		public String toString() {
			return BaseActivity.strings.getOtherText();
		}
		
	};
	
	/**
	 * Each constant returns its own fixed value, and fromCode must stay in step with these
	 * numbers.
	 */
	public abstract int getCode();
	
	/**
	 * Any code outside 1 to 5, such as 0 or 7, yields OTHER, as does 6 itself.
	 */
	public static InformType fromCode(int code) {
		if (code == 1) return CHEAT;
		if (code == 2) return ADVERTISEMENT;
		if (code == 3) return BRUSH;
		if (code == 4) return TOUBLE;
		if (code == 5) return DIRTY;
		return OTHER;
	}

	/**
	 * Trims the label and compares it exactly, case included, with each constant's text, so padded
	 * cheat text still yields CHEAT. The label must not be null because trim is called on it, and
	 * an unmatched label gives OTHER.
	 */
	public static InformType fromLabel(String label) {
		if (BaseActivity.strings.getCheatText().equals(label.trim())) return CHEAT;
		if (BaseActivity.strings.getAdvertisementText().equals(label.trim())) return ADVERTISEMENT;
		if (BaseActivity.strings.getBrushText().equals(label.trim())) return BRUSH;
		if (BaseActivity.strings.getTroubleText().equals(label.trim())) return TOUBLE;
		if (BaseActivity.strings.getDirtyText().equals(label.trim())) return DIRTY;
		return OTHER;
	}


}
