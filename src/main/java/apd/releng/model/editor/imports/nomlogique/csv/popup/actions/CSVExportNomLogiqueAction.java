/*
 * Writes the logical name of each field in the selected catalogue to a semicolon-separated CSV
 * file chosen in a save dialog. The workbench calls setActivePart to supply the shell and
 * selectionChanged to record the selected Catalogue, and run uses both. run collects one CsvLine
 * per field through makeLines, which walks each OA and its sub-OAs recursively. The rows go into a
 * TreeSet, so they are written sorted and identical rows appear once.
 */
package apd.releng.model.editor.imports.nomlogique.csv.popup.actions;

import apd.relend.model.apd.Catalogue;
import apd.relend.model.apd.Champ;
import apd.relend.model.apd.Oa;
import apd.relend.model.apd.SousOa;
import apd.releng.model.editor.imports.nomlogique.csv.Activator;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class CSVExportNomLogiqueAction implements IObjectActionDelegate {

	private Shell shell;
	private EditingDomain domain;

	/**
	 * Column titles, reused by the import action so an exported file can be read back; the export
	 * writes only the first four.
	 */
	static final String TITLE_OA = "#Oa";
	static final String TITLE_CHAMP = "Champ";
	static final String TITLE_NOMLOGIQUE = "NomLogique";
	static final String TITLE_DESCRIPTION = "Description";
	static final String TITLE_INCLUDED = "Inclus";

	public CSVExportNomLogiqueAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
		if (targetPart instanceof IEditingDomainProvider) {
			domain = ((IEditingDomainProvider) targetPart).getEditingDomain();
		}
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		FileDialog fileDialog;
		try {

			fileDialog = new FileDialog(shell, SWT.SAVE);
			fileDialog.setText("S\u00e9lectionner le fichier CSV \u00e0 enregistrer");
			fileDialog.setFilterExtensions(new String[] { "*.csv" });
			fileDialog.setFilterNames(new String[] { "Liste de noms logiques (*.csv)" });

			if (fileDialog.open() != null) {
				String fileName = fileDialog.getFileName();
				File file = new File(fileDialog.getFilterPath(), fileName);

				// The TreeSet orders rows with CsvLine.compareTo and drops any row that compares
				// equal to one already held, so the count reported at the end is of distinct rows.
				Set<CsvLine> ret = new TreeSet<CsvLine>();
				// catalogue is set only by selectionChanged and is null when the first selected
				// element is not a Catalogue.
				EList<Oa> oas = catalogue.getOaSet().getOas();
				for (Oa oa : oas) {
					ret.addAll(makeLines(oa));
				}

				// The semicolon must match the separator the import reader expects.
				try (FileWriter out = new FileWriter(file); CSVWriter writer = new CSVWriter(out, ';');) {
					// feed in your array (or convert your data to an array)
					String[] header = { TITLE_OA, TITLE_CHAMP, TITLE_NOMLOGIQUE, TITLE_DESCRIPTION };
					writer.writeNext(header);

					for (CsvLine line : ret) {
						String[] data = { line.getOaNom(), line.getChampNom(), line.getChampNomLogique(),
								line.getChampDescription() };
						writer.writeNext(data);
					}
				}

				MessageDialog.openInformation(shell, "Export de CSV", "Noms Logiques export\u00e9s : " + ret.size());
			}
		} catch (IOException e) {
			e.printStackTrace();
			Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "apd.releng.model.editor.imports.nomlogique.csv",
					"Import CSV : Erreur", e));
			MessageDialog.openError(shell, "Import de Noms Logiques (CSV)",
					"Erreur lors de l'import: " + e);
		}
	}

	/**
	 * Builds rows for one OA and then, recursively, for each of its sub-OAs; each row carries the
	 * name of the OA that owns the field. A blank or whitespace-only logical name and a null
	 * description are written as empty strings, and every row is marked as included.
	 */
	private Set<? extends CsvLine> makeLines(Oa oa) {
		Set<CsvLine> ret = new TreeSet<CsvLine>();
		EList<Champ> champs = oa.getChamps();
		for (Champ champ : champs) {
			String nomLogique = champ.getNomLogique();
			if (nomLogique == null || nomLogique.trim().isEmpty()) {
				nomLogique = "";
			}
			CsvLine line = new CsvLine();
			String description = champ.getDescription();
			line.setChampDescription(description == null ?"":description);
			line.setChampNom(champ.getNom());
			line.setChampNomLogique(nomLogique);
			line.setInclus("O");
			line.setOaNom(oa.getNom());
			ret.add(line);
		}

		EList<SousOa> sousOas = oa.getSousOas();
		for (SousOa sousOa : sousOas) {
			ret.addAll(makeLines(sousOa));
		}
		return ret;
	}

	private Catalogue catalogue = null;

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.catalogue = null;
		if(selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection)selection;
			Object element = ssel.getFirstElement();
			if(element instanceof Catalogue) {
				this.catalogue = (Catalogue) element;
			}
			// TODO : SousOa ?
		}
	}

}
