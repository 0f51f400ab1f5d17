/*
 * Models one typed piece of a firm's contact data, identified by an int type constant and ordered
 * by it. TextField carries a single string, while InfoField and AddressField hold several parts
 * and combine them in toString. AddressField turns a region number or a district code into an
 * Android string resource id and keeps 0 when nothing matched.
 */
package cz.caldetix.android.search.data;

import android.util.Log;

import cz.caldetix.android.search.R;

import java.util.HashMap;

public class Field implements Comparable<Field> {
	/**
	 * These are the type codes; compareTo sorts fields by them, so LOGO comes before PHONE and
	 * PHONE before E_MAIL.
	 */
	public static final int LOGO = 0;
	public static final int PHONE = 1;
	public static final int E_MAIL = 2;
	public static final int FAX = 3;
	public static final int WEB = 4;
	public static final int ADDRESS = 5;
	public static final int INFO = 6;
	public static final int IC = 7;
	public static final int DIC = 8;
	public static final int REGION = 9;
	public static final int DISTRICT = 10;
	public static final int BUSSINESS = 11;

	private static final String TAG = "Field";

	/**
	 * Set once at construction; subclasses pass their own code, so InfoField always uses INFO.
	 */
	public final int type;

	public Field(int type) {
		this.type = type;
	}

	/**
	 * The hash is the type, so all fields of one type land in the same bucket whatever their
	 * values.
	 */
	@Override
	public int hashCode() {
		return type;
	}

	/**
	 * Orders by type only, ascending, so two fields of the same type compare as 0 even when their
	 * values differ.
	 */
	@Override
	public int compareTo(Field another) {
		return Integer.valueOf(type).compareTo(another.type);
	}

	/**
	 * Holds one string for whatever type code the caller passes.
	 */
	public static class TextField extends Field {
		public final String value;

		public TextField(int type, String value) {
			super(type);
			this.value = value;
		}

		public String toString() {
			return value;
		}
	}

	public static class InfoField extends Field {
		/**
		 * Either part may stay null; toString skips the null parts.
		 */
		public String ic;
		public String dic;

		public InfoField() {
			super(INFO);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (ic != null) {
				sb.append(String.format("IČ: %s", ic));
			}
			if (dic != null) {
				if (ic != null) {
					sb.append("\n");
				}
				sb.append(String.format("DIČ: %s", dic));
			}
			return sb.toString();
		}
	}

	public static class AddressField extends Field {
		public String address;
		/**
		 * These hold string resource ids, not the raw numbers or codes; 0 means unset or not
		 * recognised.
		 */
		public int region = 0;
		public int district = 0;

		public AddressField() {
			super(ADDRESS);
		}

		@Override
		public String toString() {
			return address;
		}

		/**
		 * Parses a decimal string, so "7" selects region_7; a non-number is only logged and leaves
		 * region as it was.
		 */
		public void setRegion(String number) {
			try {
				setRegion(Integer.parseInt(number));
			} catch (NumberFormatException e) {
				Log.e(TAG, String.format(
						"Cannot convert '%s' to district name", number));
			}
		}

		/**
		 * Only 1 to 14 map to a resource; any other number leaves region unchanged rather than
		 * resetting it to 0.
		 */
		public void setRegion(int number) {
			switch (number) {
			case 1:
				region = R.string.region_1;
				break;
			case 2:
				region = R.string.region_2;
				break;
			case 3:
				region = R.string.region_3;
				break;
			case 4:
				region = R.string.region_4;
				break;
			case 5:
				region = R.string.region_5;
				break;
			case 6:
				region = R.string.region_6;
				break;
			case 7:
				region = R.string.region_7;
				break;
			case 8:
				region = R.string.region_8;
				break;
			case 9:
				region = R.string.region_9;
				break;
			case 10:
				region = R.string.region_10;
				break;
			case 11:
				region = R.string.region_11;
				break;
			case 12:
				region = R.string.region_12;
				break;
			case 13:
				region = R.string.region_13;
				break;
			case 14:
				region = R.string.region_14;
				break;
			}
		}

		/**
		 * Maps two-character district codes to string resource ids; lookup is exact and
		 * case-sensitive.
		 */
		private static final HashMap<String, Integer> DISTRICTS = new HashMap<String, Integer>() {
			{
				put("BE", R.string.district_BE);
				put("BI", R.string.district_BI);
				put("BK", R.string.district_BK);
				put("BM", R.string.district_BM);
				put("BN", R.string.district_BN);
				put("BR", R.string.district_BR);
				put("BV", R.string.district_BV);
				put("CB", R.string.district_CB);
				put("CH", R.string.district_CH);
				put("CK", R.string.district_CK);
				put("CL", R.string.district_CL);
				put("CR", R.string.district_CR);
				put("CV", R.string.district_CV);
				put("DC", R.string.district_DC);
				put("DO", R.string.district_DO);
				put("FI", R.string.district_FI);
				put("HB", R.string.district_HB);
				put("HK", R.string.district_HK);
				put("HO", R.string.district_HO);
				put("JC", R.string.district_JC);
				put("JE", R.string.district_JE);
				put("JH", R.string.district_JH);
				put("JI", R.string.district_JI);
				put("JN", R.string.district_JN);
				put("KD", R.string.district_KD);
				put("KH", R.string.district_KH);
				put("KI", R.string.district_KI);
				put("KM", R.string.district_KM);
				put("KO", R.string.district_KO);
				put("KT", R.string.district_KT);
				put("KV", R.string.district_KV);
				put("LI", R.string.district_LI);
				put("LN", R.string.district_LN);
				put("LT", R.string.district_LT);
				put("MB", R.string.district_MB);
				put("ME", R.string.district_ME);
				put("MO", R.string.district_MO);
				put("NA", R.string.district_NA);
				put("NB", R.string.district_NB);
				put("NJ", R.string.district_NJ);
				put("OL", R.string.district_OL);
				put("OP", R.string.district_OP);
				put("OS", R.string.district_OS);
				put("PB", R.string.district_PB);
				put("PC", R.string.district_PC);
				put("PE", R.string.district_PE);
				put("PH", R.string.district_PH);
				put("PI", R.string.district_PI);
				put("PJ", R.string.district_PJ);
				put("PM", R.string.district_PM);
				put("PR", R.string.district_PR);
				put("PS", R.string.district_PS);
				put("PT", R.string.district_PT);
				put("PU", R.string.district_PU);
				put("PV", R.string.district_PV);
				put("RA", R.string.district_RA);
				put("RK", R.string.district_RK);
				put("RO", R.string.district_RO);
				put("SM", R.string.district_SM);
				put("SO", R.string.district_SO);
				put("ST", R.string.district_ST);
				put("SU", R.string.district_SU);
				put("SY", R.string.district_SY);
				put("TA", R.string.district_TA);
				put("TC", R.string.district_TC);
				put("TP", R.string.district_TP);
				put("TR", R.string.district_TR);
				put("TU", R.string.district_TU);
				put("UH", R.string.district_UH);
				put("UL", R.string.district_UL);
				put("UO", R.string.district_UO);
				put("VS", R.string.district_VS);
				put("VY", R.string.district_VY);
				put("ZL", R.string.district_ZL);
				put("ZN", R.string.district_ZN);
				put("ZR", R.string.district_ZR);
				put("P1", R.string.district_P1);
				put("P2", R.string.district_P2);
				put("P3", R.string.district_P3);
				put("P4", R.string.district_P4);
				put("P5", R.string.district_P5);
				put("P6", R.string.district_P6);
				put("P7", R.string.district_P7);
				put("P8", R.string.district_P8);
				put("P9", R.string.district_P9);
				put("P0", R.string.district_P0);
			}
		};

		/**
		 * An unknown code, including null or a lower-case form, sets district to 0 instead of
		 * keeping the old value.
		 */
		public void setDistrict(String district) {
			this.district = DISTRICTS.containsKey(district) ? DISTRICTS
					.get(district) : 0;
		}

		/**
		 * True once address text is set, whatever region and district hold.
		 */
		public boolean isSearchable() {
			return address != null;
		}
	}
}
