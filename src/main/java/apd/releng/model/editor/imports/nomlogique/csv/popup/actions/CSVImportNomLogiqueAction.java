/*
 * Reads one or more CSV files chosen in a dialog and copies their logical names onto the matching
 * fields of the selected catalogue. For each file, importFile first reads only the header row to
 * check the required columns, then reopens the file and maps each row to a CsvLine by column
 * title. All changes from one file run inside a single ChangeCommand on the editor's command
 * stack, so they can be undone together. Only fields whose logical name is blank get filled. run
 * adds up the per-file counts and shows the total.
 */
package apd.releng.model.editor.imports.nomlogique.csv.popup.actions;

import apd.relend.model.apd.Catalogue;
import apd.relend.model.apd.Champ;
import apd.relend.model.apd.Oa;
import apd.releng.model.editor.imports.nomlogique.csv.Activator;

import com.opencsv.CSVReader;
import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.HeaderColumnNameTranslateMappingStrategy;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.edit.command.ChangeCommand;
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

public class CSVImportNomLogiqueAction implements IObjectActionDelegate {

	private Shell shell;
	private EditingDomain domain;

	static final String TITLE_OA = CSVExportNomLogiqueAction.TITLE_OA;
	static final String TITLE_CHAMP = CSVExportNomLogiqueAction.TITLE_CHAMP;
	static final String TITLE_NOMLOGIQUE = CSVExportNomLogiqueAction.TITLE_NOMLOGIQUE;
	static final String TITLE_DESCRIPTION = CSVExportNomLogiqueAction.TITLE_DESCRIPTION;
	static final String TITLE_INCLUDED = CSVExportNomLogiqueAction.TITLE_INCLUDED;

	public CSVImportNomLogiqueAction() {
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

			// SWT.MULTI allows several files to be selected; getFileNames then returns names
			// relative to getFilterPath.
			fileDialog = new FileDialog(shell, SWT.MULTI);
			fileDialog.setText("S\u00e9lectionner le fichier CSV \u00e0 importer");
			fileDialog.setFilterExtensions(new String[] { "*.csv" });
			fileDialog.setFilterNames(new String[] { "Liste de noms logiques (*.csv)" });

			if (fileDialog.open() != null) {
				String[] fileNames = fileDialog.getFileNames();
				int counter = 0;
				for (String filename : fileNames) {
					File file = new File(fileDialog.getFilterPath(), filename);
					// A file that fails the header check adds 0; an IOException ends the loop, and
					// files imported before it keep their changes.
					counter += importFile(file);
				}

				MessageDialog.openInformation(shell, "Import de CSV", "Noms Logiques import\u00e9s : " + counter);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "apd.releng.model.editor.imports.nomlogique.csv",
					"Import CSV : Erreur", e));
			MessageDialog.openError(shell, "Import de Noms Logiques (CSV)",
					"Erreur lors de l'import: " + e);
		}
	}

	private int importFile(File file) throws IOException {
		// counter updated from the change command below
		int[] ret = new int[1];
		CsvToBean<CsvLine> beanReader = new CsvToBean<CsvLine>();

		// Column titles are translated to CsvLine property names, so columns are matched by title
		// rather than by position, and 'Inclus' values go through setInclus.
		Map<String, String> columnMapping = new HashMap<String, String>();
		columnMapping.put(TITLE_OA, "oaNom");
		columnMapping.put(TITLE_CHAMP, "champNom");
		columnMapping.put(TITLE_NOMLOGIQUE, "champNomLogique");
		columnMapping.put(TITLE_DESCRIPTION, "champDescription");
		columnMapping.put(TITLE_INCLUDED, "inclus");

		HeaderColumnNameTranslateMappingStrategy<CsvLine> strategy = new HeaderColumnNameTranslateMappingStrategy<CsvLine>();
		strategy.setType(CsvLine.class);
		strategy.setColumnMapping(columnMapping);

		// This first pass reads only the header row, so a file without the three required columns
		// is rejected with a dialog before any row is parsed or the model is changed.
		try (CSVReader reader = new CSVReader(new FileReader(file), ';')){
			String[] headers = reader.iterator().next();
			Set<String> headerNames = new HashSet<String>();
			// An empty file has no header row: it gets the format error below.
			if(headers != null)
			for (String h : headers) {
				if(h != null)
					headerNames.add(h);
			}

			if(headerNames.contains(TITLE_OA) &&
					headerNames.contains(TITLE_CHAMP) &&
					headerNames.contains(TITLE_NOMLOGIQUE)) {
				// ok
			} else {
				String message = "Le fichier CSV doit contenir une premi\u00e8re ligne, "
						+ "avec au moins les trois colonnes suivantes : \n"
						+ "\t" + TITLE_OA+"\n"
						+ "\t" + TITLE_CHAMP+"\n"
						+ "\t" + TITLE_NOMLOGIQUE+"\n"
						+ "et facultativement : \n"
						+ "\t" + TITLE_DESCRIPTION+"\n"
						+ "\t" + TITLE_INCLUDED;
				MessageDialog.openError(shell,"Erreur de format : "+file.getAbsolutePath(), message);
				return 0;
			}
		}

		// The file is reopened because the first reader is closed and has already consumed the
		// header row that the mapping strategy needs.
		try (CSVReader reader = new CSVReader(new FileReader(file), ';');) {
			List<CsvLine> lines = beanReader.parse(strategy, reader);

			ChangeCommand mappingCommand = new ChangeCommand(catalogue) {

				@Override
				protected void doExecute() {
					// Rows are applied in file order; when two rows target the same field, the
					// first one wins, because a filled field is never overwritten.
					for (CsvLine line : lines) {
						String oaNom = line.getOaNom();
						String champNom = line.getChampNom();
						String champNomLogique = line.getChampNomLogique();
						boolean included = line.isIncluded();
						// A row with a blank logical name is skipped before its OA and field
						// columns are checked, so such rows may leave those columns empty.
						if(champNomLogique != null && !champNomLogique.trim().isEmpty()) {
							// Lignes vides : ignorées, sans toucher aux valeurs actuelles, si elles sont oubliées
							if(!included) {
								// Ligne exclue : ignorée
								Activator.getDefault().getLog().log(new Status(IStatus.INFO, "apd.releng.model.editor.imports.nomlogique.csv",
										"Import CSV : Champ ignor\u00e9 - OA: '"+oaNom+"' Champ: '"+champNom+"'"));
							} else {
								if(oaNom == null || oaNom.trim().isEmpty()) {
									throw new IllegalStateException("La colonne '"+TITLE_OA+"' est obligatoire - Veuillez y mettre le nom du CROM ('EVT', 'ESO'...) ou 'ou=*' pour LDAP");
								}
								if(champNom == null || champNom.trim().isEmpty()) {
									throw new IllegalStateException("La colonne '"+TITLE_CHAMP+"' est obligatoire - Veuillez y mettre le nom du champ ('NIDEEVT', 'sn'...)");
								}
								String nomLogiqueValue = champNomLogique.trim();
								champNom = champNom.trim();
								// Each '*' becomes the regex '.*', and the result must match the
								// whole OA name. For example, 'ou=*' becomes 'ou=.*' and matches
								// every OA whose name starts with 'ou='. Other regex characters in
								// the column keep their regex meaning.
								oaNom = oaNom.replaceAll("\\*", ".*").trim();
								List<Champ> champs = findChamps(oaNom, champNom);
								for (Champ champ : champs) {
									String nomLogique = champ.getNomLogique();
									// Les noms logiques déjà renseignés sont conservés
									if(nomLogique==null || nomLogique.trim().isEmpty()) {
										champ.setNomLogique(nomLogiqueValue);
										// Counts only the fields actually changed, so a row
										// matching three fields, one of them already named, adds
										// 2.
										ret[0]++;
									}
								}
								if(champs.isEmpty()) {
									Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "apd.releng.model.editor.imports.nomlogique.csv",
											"Import CSV : Champ non trouv\u00e9 - OA: '"+oaNom+"' Champ: '"+champNom+"'"));
								}
							}
						}
					}

				}

				// A row with a nomLogique but no OA or Champ stops the file: the changes made so far
				// are undone, and the stack, which only logs the exception, keeps no command.
				@Override
				public void execute() {
					try {
						super.execute();
					} catch (IllegalStateException e) {
						undo();
						ret[0] = 0;
						MessageDialog.openError(shell, "Erreur de format : "+file.getAbsolutePath(), e.getMessage());
						throw e;
					}
				}

				// Starts the search from the catalogue's top-level OAs.
				private List<Champ> findChamps(String oaNom, String champNom) {
					EList<Oa> oas = catalogue.getOaSet().getOas();
					return findChamps(oaNom, champNom, oas);
				}

				// Depth-first search. An OA's own fields are checked only when its name matches.
				// Its sub-OAs are searched whether or not it matched, so a pattern can reach OAs
				// at any depth. Field names are compared ignoring case, and every matching field
				// is returned, possibly several per OA.
				private List<Champ> findChamps(String oaNom, String champNom, EList<? extends Oa> oas) {
					List<Champ> ret = new ArrayList<Champ>();
					for (Oa oa : oas) {
						if(oa.getNom()!=null && oa.getNom().matches(oaNom)) {
							EList<Champ> champs = oa.getChamps();
							for (Champ champ : champs) {
								if(champ.getNom()!=null && champ.getNom().equalsIgnoreCase(champNom)) {
									ret.add(champ);
								}
							}
						}
						ret.addAll(findChamps(oaNom, champNom, oa.getSousOas()));
					}
					return ret;
				}

				/**
				 * Returns a suitable label for the change command's label.
				 */
				@Override
				public String getLabel() {
					return "Import de Noms Logiques \u00e0 partir de "+file.getName();
				}
			};
			// domain comes from setActivePart and is set only when the part provides an editing
			// domain. Running the command through its command stack records the whole file's
			// changes as one undoable step, labelled by getLabel.
			domain.getCommandStack().execute(mappingCommand);
		}
		// This is read after execute returns, and it is 0 when the error path in execute has
		// undone the changes.
		return ret[0];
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
