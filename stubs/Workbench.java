/*
 * A stand-in for the Eclipse workbench and the APD model editor, not a part of the plug-in.
 * It starts the plug-in's activator as OSGi does, loads a Catalogue from an XMI model file into
 * an editing domain, runs the popup action of plugin.xml whose id ends in the given word on it,
 * then, like the editor's Save, writes the model file back when the command stack needs it.
 *
 * Run from the project's root: java -cp CLASSPATH stubs/Workbench.java MODEL.xmi import|export
 */
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import apd.relend.model.apd.ApdPackage;

public class Workbench {

	public static void main(String[] args) throws Exception {
		Manifest manifest = new Manifest(new FileInputStream("META-INF/MANIFEST.MF"));
		String symbolicName = manifest.getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0];
		Bundle bundle = proxy(Map.of("getSymbolicName", symbolicName), Bundle.class);
		BundleContext context = proxy(Map.of("getBundle", bundle), BundleContext.class);
		BundleActivator activator = (BundleActivator) Class
				.forName(manifest.getMainAttributes().getValue("Bundle-Activator")).getConstructor().newInstance();
		activator.start(context);

		Display display = new Display();
		Shell shell = new Shell(display);
		AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(new ComposedAdapterFactory(),
				new BasicCommandStack());
		domain.getResourceSet().getPackageRegistry().put(ApdPackage.eNS_URI, ApdPackage.eINSTANCE);
		domain.getResourceSet().getResourceFactoryRegistry().getExtensionToFactoryMap().put("*",
				new XMIResourceFactoryImpl());
		Resource resource = domain.getResourceSet()
				.getResource(URI.createFileURI(new File(args[0]).getAbsolutePath()), true);
		Object catalogue = resource.getContents().get(0);

		Element action = null;
		NodeList contributions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"))
				.getElementsByTagName("objectContribution");
		for (int i = 0; i < contributions.getLength(); i++) {
			Element contribution = (Element) contributions.item(i);
			if (Class.forName(contribution.getAttribute("objectClass")).isInstance(catalogue)) {
				NodeList actions = contribution.getElementsByTagName("action");
				for (int j = 0; j < actions.getLength(); j++) {
					if (((Element) actions.item(j)).getAttribute("id").endsWith(args[1])) {
						action = (Element) actions.item(j);
					}
				}
			}
		}
		IObjectActionDelegate delegate = (IObjectActionDelegate) Class.forName(action.getAttribute("class"))
				.getConstructor().newInstance();
		Action jfaceAction = new Action(action.getAttribute("label")) {
		};
		IWorkbenchPartSite site = proxy(Map.of("getShell", shell), IWorkbenchPartSite.class);
		IWorkbenchPart part = proxy(Map.of("getSite", site, "getEditingDomain", domain), IWorkbenchPart.class,
				IEditingDomainProvider.class);
		delegate.setActivePart(jfaceAction, part);
		delegate.selectionChanged(jfaceAction, new StructuredSelection(catalogue));
		delegate.run(jfaceAction);

		if (((BasicCommandStack) domain.getCommandStack()).isSaveNeeded()) {
			resource.save(null);
			System.out.println("Saved " + args[0]);
		}
		display.dispose();
		activator.stop(context);
	}

	/** An object of the given types whose methods answer by name from the map, else null. */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Map<String, Object> answers, Class<?>... types) {
		return (T) Proxy.newProxyInstance(Workbench.class.getClassLoader(), types,
				(p, m, a) -> answers.get(m.getName()));
	}
}
