/*
 * Builds the APD Ecore model in code the first time the class is used, and registers it globally
 * under its namespace URI. All references are containment, so a loaded model is a tree from
 * Catalogue through OaSet and Oa down to Champ, with SousOas nested inside Oas. The installed
 * factory picks an implementation class by EClass name. Those classes hold no fields: each getter
 * finds its feature by name on the object's EClass and reads EMF's reflective storage, so renaming
 * a feature in createPackage also means renaming it in the matching getter.
 */
package apd.relend.model.apd;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * The APD model: its EClasses and features, built in code and registered under {@link #eNS_URI},
 * and a factory whose objects keep their values in EMF's reflective storage.
 */
public final class ApdPackage {

	/**
	 * A compile-time constant, so it already holds its value while eINSTANCE is being built and
	 * can be read without running createPackage.
	 */
	public static final String eNS_URI = "http://apd.relend/model/apd";

	/**
	 * Initialised once by the class initialiser; building it also puts the package into the global
	 * EPackage registry as a side effect.
	 */
	public static final EPackage eINSTANCE = createPackage();

	private ApdPackage() {
	}

	private static EPackage createPackage() {
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName("apd");
		p.setNsPrefix("apd");
		p.setNsURI(eNS_URI);
		EClass catalogue = eClass(p, "Catalogue");
		EClass oaSet = eClass(p, "OaSet");
		EClass oa = eClass(p, "Oa");
		EClass sousOa = eClass(p, "SousOa");
		EClass champ = eClass(p, "Champ");
		// SousOa inherits nom, champs and sousOas from Oa, which lets SousOaImpl reuse OaImpl's
		// name-based getters unchanged.
		sousOa.getESuperTypes().add(oa);
		feature(catalogue, EcoreFactory.eINSTANCE.createEReference(), "oaSet", oaSet);
		// Without setUpperBound a feature keeps the default upper bound of 1, so oaSet stays
		// single-valued while oas, champs and sousOas are lists.
		feature(oaSet, EcoreFactory.eINSTANCE.createEReference(), "oas", oa).setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
		feature(oa, EcoreFactory.eINSTANCE.createEAttribute(), "nom", EcorePackage.Literals.ESTRING);
		feature(oa, EcoreFactory.eINSTANCE.createEReference(), "champs", champ).setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
		feature(oa, EcoreFactory.eINSTANCE.createEReference(), "sousOas", sousOa).setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
		for (String name : new String[] { "nom", "description", "nomLogique" }) {
			feature(champ, EcoreFactory.eINSTANCE.createEAttribute(), name, EcorePackage.Literals.ESTRING);
		}
		p.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				Impl object;
				switch (eClass.getName()) {
				case "Catalogue": object = new CatalogueImpl(); break;
				case "OaSet": object = new OaSetImpl(); break;
				case "Oa": object = new OaImpl(); break;
				case "SousOa": object = new SousOaImpl(); break;
				// Champ and any other unmatched class name both fall through to a ChampImpl.
				default: object = new ChampImpl();
				}
				// Every lookup in Impl.get goes through eClass(); without a dynamic class here,
				// eClass() gives the generic EObject class, which has none of the APD features.
				object.eSetClass(eClass);
				return object;
			}
		});
		EPackage.Registry.INSTANCE.put(eNS_URI, p);
		return p;
	}

	private static EClass eClass(EPackage p, String name) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		p.getEClassifiers().add(eClass);
		return eClass;
	}

	private static EStructuralFeature feature(EClass owner, EStructuralFeature feature, String name,
			EClassifier type) {
		feature.setName(name);
		feature.setEType(type);
		// Only references become containment; attributes pass through unchanged.
		if (feature instanceof EReference) {
			((EReference) feature).setContainment(true);
		}
		owner.getEStructuralFeatures().add(feature);
		return feature;
	}

	private static class Impl extends MinimalEObjectImpl.Container {
		/**
		 * Resolves the feature by name on each call, so a subclass such as SousOa also finds the
		 * features it inherits.
		 */
		Object get(String name) {
			return eGet(eClass().getEStructuralFeature(name));
		}

		/**
		 * The unchecked cast is sound only for the features whose upper bound createPackage sets
		 * to unbounded, since only those return an EList from eGet.
		 */
		@SuppressWarnings("unchecked")
		<T> EList<T> list(String name) {
			return (EList<T>) get(name);
		}
	}

	private static class CatalogueImpl extends Impl implements Catalogue {
		public OaSet getOaSet() {
			return (OaSet) get("oaSet");
		}
	}

	private static class OaSetImpl extends Impl implements OaSet {
		public EList<Oa> getOas() {
			return list("oas");
		}
	}

	private static class OaImpl extends Impl implements Oa {
		public String getNom() {
			return (String) get("nom");
		}

		public EList<Champ> getChamps() {
			return list("champs");
		}

		public EList<SousOa> getSousOas() {
			return list("sousOas");
		}
	}

	private static class SousOaImpl extends OaImpl implements SousOa {
	}

	private static class ChampImpl extends Impl implements Champ {
		public String getNom() {
			return (String) get("nom");
		}

		public String getDescription() {
			return (String) get("description");
		}

		public String getNomLogique() {
			return (String) get("nomLogique");
		}

		/**
		 * eSet writes the value directly and puts nothing on any command stack, so undo is only
		 * possible when callers go through editing-domain commands.
		 */
		public void setNomLogique(String value) {
			eSet(eClass().getEStructuralFeature("nomLogique"), value);
		}
	}
}
