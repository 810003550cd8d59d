/*
 * Root of an APD model; contains its single OaSet.
 */
package apd.relend.model.apd;

import org.eclipse.emf.ecore.EObject;

public interface Catalogue extends EObject {
	OaSet getOaSet();
}
