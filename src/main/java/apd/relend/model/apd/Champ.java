/*
 * A field of an Oa; only its logical name is writable.
 */
package apd.relend.model.apd;

import org.eclipse.emf.ecore.EObject;

public interface Champ extends EObject {
	String getNom();

	String getDescription();

	String getNomLogique();

	void setNomLogique(String value);
}
