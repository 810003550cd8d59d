/*
 * Holds one CSV row; the export sorts these in a set, and opencsv fills them as beans during the
 * import. Ordering, hashCode and equals all use the same five fields, so compareTo agrees with
 * equals when the string fields are non-null.
 */
package apd.releng.model.editor.imports.nomlogique.csv.popup.actions;

public class CsvLine implements Comparable<CsvLine> {
	private String oaNom;
	private String champNom;
	private String champNomLogique;
	private String champDescription;
	/**
	 * Stays true unless setInclus is given 'N'.
	 */
	private boolean included = true;
	public String getOaNom() {
		return oaNom;
	}
	public void setOaNom(String oaNom) {
		this.oaNom = oaNom;
	}
	public String getChampNom() {
		return champNom;
	}
	public void setChampNom(String champNom) {
		this.champNom = champNom;
	}
	public String getChampNomLogique() {
		return champNomLogique;
	}
	public void setChampNomLogique(String champNomLogique) {
		this.champNomLogique = champNomLogique;
	}
	public String getChampDescription() {
		return champDescription;
	}
	public void setChampDescription(String champDescription) {
		this.champDescription = champDescription;
	}
	public boolean isIncluded() {
		return included;
	}
	/**
	 * Only 'N', in either case and with surrounding spaces ignored, excludes a row: 'n ' gives
	 * false, while null, '', 'O' or any other text gives true.
	 */
	public void setInclus(String included) {
		// Check default value (to avoid errors)
		this.included = ((included == null)
				|| (!included.trim().equalsIgnoreCase("N")));
	}

	@Override
	public int compareTo(CsvLine o) {
		// Compares oaNom, champNom, champNomLogique and then champDescription with
		// String.compareTo, which expects each of them to be non-null. Remaining ties are broken
		// by included, where false sorts before true.
		int compareTo = oaNom.compareTo(o.getOaNom());
		if(compareTo != 0) {
			return compareTo;
		}
		compareTo = champNom.compareTo(o.getChampNom());
		if(compareTo != 0) {
			return compareTo;
		}
		compareTo = champNomLogique.compareTo(o.getChampNomLogique());
		if(compareTo != 0) {
			return compareTo;
		}
		compareTo = champDescription.compareTo(o.getChampDescription());
		if(compareTo != 0) {
			return compareTo;
		}
		return Boolean.compare(isIncluded(), o.isIncluded());
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((champDescription == null) ? 0 : champDescription
						.hashCode());
		result = prime * result
				+ ((champNom == null) ? 0 : champNom.hashCode());
		result = prime
				* result
				+ ((champNomLogique == null) ? 0 : champNomLogique.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (included ? 1231 : 1237);
		result = prime * result + ((oaNom == null) ? 0 : oaNom.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CsvLine other = (CsvLine) obj;
		if (champDescription == null) {
			if (other.champDescription != null) {
				return false;
			}
		} else if (!champDescription.equals(other.champDescription)) {
			return false;
		}
		if (champNom == null) {
			if (other.champNom != null) {
				return false;
			}
		} else if (!champNom.equals(other.champNom)) {
			return false;
		}
		if (champNomLogique == null) {
			if (other.champNomLogique != null) {
				return false;
			}
		} else if (!champNomLogique.equals(other.champNomLogique)) {
			return false;
		}
		if (included != other.included) {
			return false;
		}
		if (oaNom == null) {
			if (other.oaNom != null) {
				return false;
			}
		} else if (!oaNom.equals(other.oaNom)) {
			return false;
		}
		return true;
	}
}
