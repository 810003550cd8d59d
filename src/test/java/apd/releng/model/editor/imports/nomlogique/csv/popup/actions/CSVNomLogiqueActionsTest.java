/*
 * Each test reloads catalogue.xmi into a fresh editing domain and drives one action through run,
 * which mocks the file dialogs and message dialogs and records each message shown. The test then
 * checks the written CSV, the Champs' logical names and the command stack. run calls
 * setActivePart, then selectionChanged, then run, which is the order the workbench uses.
 */
package apd.releng.model.editor.imports.nomlogique.csv.popup.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import apd.relend.model.apd.ApdPackage;
import apd.relend.model.apd.Catalogue;
import apd.relend.model.apd.Champ;
import apd.relend.model.apd.Oa;
import apd.releng.model.editor.imports.nomlogique.csv.Activator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.stubbing.Answer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs both actions as the workbench does, on the Catalogue of catalogue.xmi, with the file and
 * message dialogs answered by Mockito.
 */
class CSVNomLogiqueActionsTest {

	/**
	 * JUnit creates a new directory for each test; the mocked file dialogs resolve every picked
	 * name inside it.
	 */
	@TempDir
	Path dir;

	private AdapterFactoryEditingDomain domain;
	private Catalogue catalogue;

	/**
	 * Starting the activator once for the class makes Activator.getDefault() return an instance
	 * instead of null; the mocked context answers getBundle() with a mock Bundle rather than null.
	 */
	@BeforeAll
	static void startPlugin() throws Exception {
		BundleContext context = mock(BundleContext.class);
		when(context.getBundle()).thenReturn(mock(Bundle.class));
		new Activator().start(context);
	}

	/**
	 * The domain and model are rebuilt before each test, so changes and undo history never carry
	 * over from one test to the next.
	 */
	@BeforeEach
	void openModel() {
		domain = new AdapterFactoryEditingDomain(new ComposedAdapterFactory(), new BasicCommandStack());
		domain.getResourceSet().getPackageRegistry().put(ApdPackage.eNS_URI, ApdPackage.eINSTANCE);
		// Outside a running platform EMF has no extension registrations, so the xmi extension must
		// be mapped to a factory by hand.
		domain.getResourceSet().getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi",
				new XMIResourceFactoryImpl());
		catalogue = (Catalogue) domain.getResourceSet()
				.getResource(URI.createFileURI("src/test/resources/catalogue.xmi"), true).getContents().get(0);
	}

	/** Runs the action with the given files picked, and returns the dialogs shown as "title: message". */
	private List<String> run(IObjectActionDelegate action, String... fileNames) {
		// The mock implements both interfaces, so casting the part to IEditingDomainProvider works
		// and hands back this test's domain; the site's getShell answers null.
		IWorkbenchPart part = mock(IWorkbenchPart.class, withSettings().extraInterfaces(IEditingDomainProvider.class));
		when(part.getSite()).thenReturn(mock(IWorkbenchPartSite.class));
		when(((IEditingDomainProvider) part).getEditingDomain()).thenReturn(domain);
		List<String> shown = new ArrayList<>();
		// Every FileDialog constructed inside the try block is a mock. open returns the full path
		// of the first name, while getFilterPath plus getFileNames lets a multi-file pick resolve
		// each name inside dir; the mocking ends when the block closes.
		try (MockedConstruction<FileDialog> dialogs = mockConstruction(FileDialog.class, (dialog, context) -> {
			when(dialog.open()).thenReturn(dir.resolve(fileNames[0]).toString());
			when(dialog.getFileName()).thenReturn(fileNames[0]);
			when(dialog.getFileNames()).thenReturn(fileNames);
			when(dialog.getFilterPath()).thenReturn(dir.toString());
		}); MockedStatic<MessageDialog> messages = mockStatic(MessageDialog.class)) {
			// Arguments 1 and 2 are the dialog's title and message, so a call like
			// openError(shell, "Erreur de format", text) is stored as "Erreur de format: text".
			Answer<Boolean> show = call -> shown.add(call.getArgument(1) + ": " + call.getArgument(2));
			messages.when(() -> MessageDialog.openInformation(any(), anyString(), anyString())).thenAnswer(show);
			messages.when(() -> MessageDialog.openError(any(), anyString(), anyString())).thenAnswer(show);
			action.setActivePart(null, part);
			action.selectionChanged(null, new StructuredSelection(catalogue));
			action.run(null);
		}
		return shown;
	}

	/**
	 * Index pairs follow the model's stored order; for example champ(1, 1) is ESO's DATEEVT, whose
	 * logical name starts out null.
	 */
	private Champ champ(int oa, int champ) {
		return catalogue.getOaSet().getOas().get(oa).getChamps().get(champ);
	}

	/**
	 * The reported count of 7 equals the seven data rows. EVT's DATEEVT appears once even though
	 * the model holds it twice, rows are sorted by Oa and then by Champ, and a null logical name
	 * or description is written as "".
	 */
	@Test
	void exportWritesDistinctSortedRowsOfEveryChampWithBlankValuesEmpty() throws Exception {
		assertEquals(List.of("Export de CSV: Noms Logiques export\u00e9s : 7"),
				run(new CSVExportNomLogiqueAction(), "out.csv"));
		assertEquals(List.of("\"#Oa\";\"Champ\";\"NomLogique\";\"Description\"",
				"\"AEVT\";\"DATEEVT\";\"\";\"\"",
				"\"ESO\";\"DATEEVT\";\"\";\"\"",
				"\"ESO\";\"NIDEESO\";\"IdEso\";\"\"",
				"\"EVT\";\"CODEEVT\";\"\";\"\"",
				"\"EVT\";\"DATEEVT\";\"\";\"\"",
				"\"EVT\";\"NIDEEVT\";\"IdEvt\";\"Id\"",
				"\"EVTDET\";\"LIBEVT\";\"\";\"\""), Files.readAllLines(dir.resolve("out.csv")));
	}

	/**
	 * Each file holds one matching row, so the total is 1 + 1 = 2. Each file is its own command:
	 * the top label names b.csv, the first undo clears only b's Libelle, and the second undo
	 * clears a's DateEso.
	 */
	@Test
	void importFillsEachFileAsOneUndoableCommandAndSumsTheCounts() throws Exception {
		Files.writeString(dir.resolve("a.csv"), "#Oa;Champ;NomLogique\nESO;DATEEVT;DateEso\n");
		Files.writeString(dir.resolve("b.csv"), "#Oa;Champ;NomLogique\nEVTDET;LIBEVT;Libelle\n");
		assertEquals(List.of("Import de CSV: Noms Logiques import\u00e9s : 2"),
				run(new CSVImportNomLogiqueAction(), "a.csv", "b.csv"));
		Oa evtdet = catalogue.getOaSet().getOas().get(0).getSousOas().get(0);
		assertEquals("Libelle", evtdet.getChamps().get(0).getNomLogique());
		assertEquals("DateEso", champ(1, 1).getNomLogique());

		assertEquals("Import de Noms Logiques \u00e0 partir de b.csv", domain.getCommandStack().getUndoCommand().getLabel());
		domain.getCommandStack().undo();
		assertNull(evtdet.getChamps().get(0).getNomLogique());
		assertEquals("DateEso", champ(1, 1).getNomLogique());
		domain.getCommandStack().undo();
		assertNull(champ(1, 1).getNomLogique());
	}

	/**
	 * The four changes are EVT's two DATEEVT champs, ESO's DATEEVT and EVT's CODEEVT. AEVT does
	 * not match E* and is excluded anyway, EVTDET's LIBEVT is excluded by " N " after trimming,
	 * and NIDEEVT keeps IdEvt.
	 */
	@Test
	void importMatchesOaPatternAndChampIgnoringCaseAndSkipsExcludedBlankAndFilledOnes() throws Exception {
		Files.writeString(dir.resolve("rules.csv"), "#Oa;Champ;NomLogique;Inclus\n"
				+ "EVTDET;LIBEVT;Exclu; N \n" // excluded, and logged
				+ "AEVT;DATEEVT;Exclu;n\n" // excluded
				+ "XX;FOO;Foo;\n" // no match, logged
				+ ";;;\n" // blank row: skipped, no error for the missing columns
				+ "E*;dateevt;DateEvt;O\n" // EVT twice and ESO, not AEVT
				+ "EVT;CODEEVT;CodeEvt;\n" // "  " counts as empty
				+ "EVT;NIDEEVT;Autre;\n"); // already set: kept
		assertEquals(List.of("Import de CSV: Noms Logiques import\u00e9s : 4"),
				run(new CSVImportNomLogiqueAction(), "rules.csv"));
		assertEquals("DateEvt", champ(0, 1).getNomLogique());
		assertEquals("DateEvt", champ(0, 2).getNomLogique());
		assertEquals("CodeEvt", champ(0, 3).getNomLogique());
		assertEquals("IdEvt", champ(0, 0).getNomLogique());
		assertEquals("DateEvt", champ(1, 1).getNomLogique());
		assertNull(champ(2, 0).getNomLogique());
		assertNull(catalogue.getOaSet().getOas().get(0).getSousOas().get(0).getChamps().get(0).getNomLogique());
	}

	/**
	 * Each bad file produces an error and the run goes on to the next file, which gives three
	 * errors plus a summary of 0. In cell.csv the valid first row is rolled back along with the
	 * rest, so DATEEVT stays null and the stack holds nothing to undo.
	 */
	@Test
	void importOfAFileWithoutTheRequiredColumnsOrCellsShowsAFormatErrorUndoesItAndCountsZero() throws Exception {
		Files.writeString(dir.resolve("bad.csv"), "Oa;Champ;NomLogique\nEVT;DATEEVT;DateEvt\n");
		Files.writeString(dir.resolve("empty.csv"), "");
		Files.writeString(dir.resolve("cell.csv"), "#Oa;Champ;NomLogique\nEVT;DATEEVT;DateEvt\n;CODEEVT;CodeEvt\n");
		List<String> shown = run(new CSVImportNomLogiqueAction(), "bad.csv", "empty.csv", "cell.csv");
		assertEquals(4, shown.size());
		assertTrue(shown.get(0).startsWith("Erreur de format : " + dir.resolve("bad.csv") + ": "));
		assertTrue(shown.get(1).startsWith("Erreur de format : " + dir.resolve("empty.csv") + ": "));
		assertEquals("Erreur de format : " + dir.resolve("cell.csv") + ": La colonne '#Oa' est obligatoire"
				+ " - Veuillez y mettre le nom du CROM ('EVT', 'ESO'...) ou 'ou=*' pour LDAP", shown.get(2));
		assertEquals("Import de CSV: Noms Logiques import\u00e9s : 0", shown.get(3));
		assertNull(champ(0, 1).getNomLogique());
		assertFalse(domain.getCommandStack().canUndo());
	}
}
