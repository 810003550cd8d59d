/*
 * A named Oa that contains its Champs and its nested SousOas.
 */
package apd.relend.model.apd;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Oa extends EObject {
	String getNom();

	EList<Champ> getChamps();

	EList<SousOa> getSousOas();
}
