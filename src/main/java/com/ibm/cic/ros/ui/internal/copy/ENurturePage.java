/*
 * Builds a wizard page of survey questions for the selected offerings that come from IWM
 * repositories not served from a site repository, and posts the answers as XML before copying. A
 * CONTENT_SECTION_CHANGED event calls isNurturingRequired to decide whether the page is skipped,
 * and resets the build flag. The next setFocus groups the repositories, fetches questions once per
 * questions URL through IwmUtils, and draws one block of radio or check buttons per offering
 * source. Button and text listeners write selections into the MultipleChoiceQuestion objects, and
 * updateMessage validates them for isPageComplete. A SEND_NURTURE_QUESTIONS event then calls
 * beforeCopy, which formats a response with createResponse and sends it to the repository's notify
 * URL. urlToNurtureDataMap is the state shared by these steps.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.iwm.internal.model.IwmRepository;
import com.ibm.cic.common.core.iwm.internal.model.MultipleChoiceQuestion;
import com.ibm.cic.common.core.iwm.internal.util.IwmUtils;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.proxy.OfferingReference;
import com.ibm.cic.common.core.pa.internal.model.SiteRepository;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.ui.internal.Messages;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;
import com.ibm.cic.ros.iwm.internal.ui.IwmROSUIListener;
import com.ibm.cic.ros.iwm.internal.ui.Utils;
import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IROSEventListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Registers itself and an IwmROSUIListener with the AppController singleton when constructed;
 * cleanup removes both, so performFinish or dispose ends event delivery to them.
 */
public class ENurturePage extends AbstractCicWizardPage implements IROSEventListener {
	
	//map between nurturing question URL to NurtureData
	//NurtureData contains source id => List of questions
	private transient Map urlToNurtureDataMap = new HashMap();
	/**
	 * Maps an answer Button that carries a nested TEXT question to the Text field holding its free
	 * text; the selection listener uses it to switch that field between editable and read-only.
	 */
	private transient Map otherRadioAndTextMap = new HashMap();
	/**
	 * Offering names checked by isNurturingRequired: an offering whose name is in this list does
	 * not by itself make the page needed.
	 */
	private transient List nurturedOfferingsList = new LinkedList();
	/**
	 * Repository to list of its selected offerings; insertion order follows the selection, so
	 * getRepositoryList and the question fetch keep that order.
	 */
	private transient LinkedHashMap repositoryOfferingsMap = new LinkedHashMap();
	
	//default selection model is a work around to fetch IRepository object from the content
	//see getOfferingSourceRepository() call
	private ContentSelectionBasedModel fSelectionModel;
	private Composite container;
	/**
	 * Group holding all question widgets; it is disposed and recreated on each rebuild in
	 * setFocus.
	 */
	private Group form;
	
	/**
	 * True once the questions have been built for the current selection; beforeCopy is only
	 * reached and isPageComplete only validates while this holds.
	 */
	private boolean nurturingSetup;
	/**
	 * Starts false, so the page is skipped until a CONTENT_SECTION_CHANGED event recomputes it.
	 */
	private boolean needsNurturing;
	
	private IwmROSUIListener iwmListener;

	/**
	 * Response envelope, e.g. <response source="S" key="value"> then offering name and version,
	 * one <mcq name="N"> block per question, and </response>.
	 */
	private static final String RESPONSE_TAG_BEGIN = "<response "; //$NON-NLS-1$
	private static final String RESPONSE_TAG_SOURCE_ATTR = "source=\""; //$NON-NLS-1$
	private static final String RESPONSE_TAG_BEGIN_END = ">"; //$NON-NLS-1$
	private static final String RESPONSE_TAG_END = "</response>"; //$NON-NLS-1$
	
	private static final String MCQ_TAG_BEGIN = "<mcq name=\""; //$NON-NLS-1$
	private static final String MCQ_TAG_BEGIN_END = "\">"; //$NON-NLS-1$
	private static final String MCQ_TAG_END = "</mcq>"; //$NON-NLS-1$
	
	/**
	 * Name, version, question and answer text go inside CDATA so characters such as < and & pass
	 * without entity escaping; only free-text answers go through escapeCData.
	 */
	private static final String OFFERING_NAME_TAG_BEGIN = "<offeringName><![CDATA["; //$NON-NLS-1$
	private static final String OFFERING_NAME_TAG_END = "]]></offeringName>"; //$NON-NLS-1$
	
	private static final String OFFERING_VERSION_TAG_BEGIN = "<offeringVersion><![CDATA["; //$NON-NLS-1$
	private static final String OFFERING_VERSION_TAG_END = "]]></offeringVersion>"; //$NON-NLS-1$

	private static final String QUESTION_TAG_BEGIN = "<question><![CDATA["; //$NON-NLS-1$
	private static final String QUESTION_TAG_END = "]]></question>"; //$NON-NLS-1$

	private static final String ANSWER_TAG_BEGIN = "<answer><![CDATA["; //$NON-NLS-1$
	private static final String ANSWER_TAG_END = "]]></answer>"; //$NON-NLS-1$

	public ENurturePage(FormToolkit toolkit, ContentSelectionBasedModel model) {
		super(Messages.LicensePage_title, toolkit, "About You");
		setTitle("About You");
		this.fSelectionModel = model;
		
		form = null;
		needsNurturing = false;
		nurturingSetup = false;
		
		AppController.getInstance().addEventListener(this);
		
		iwmListener = new IwmROSUIListener();
		AppController.getInstance().addEventListener(iwmListener);
	}

	@Override
	public IStatus performFinish(IProgressMonitor monitor) {
		// Answers have already been sent through the event path, so finishing only clears state
		// and unregisters listeners.
		cleanup();
		return Status.OK_STATUS;
	}

	@Override
	public void onEvent(int id, Object data) {
		// Event SEND_NURTURE_QUESTIONS sends answers for each offering, but only once the questions
		// have been built. Event CONTENT_SECTION_CHANGED re-evaluates the need for the page and
		// forces a rebuild on the next focus.
		if (id == AppController.SEND_NURTURE_QUESTIONS) {
			if (data instanceof IOffering) {
				if (nurturingSetup) {
					beforeCopy((IOffering)data);
				}
			}
		} else if (id == AppController.CONTENT_SECTION_CHANGED) {
			setMessage(""); //$NON-NLS-1$
			// Uses a throwaway map, so the live repositoryOfferingsMap is not touched until the
			// page is shown.
			needsNurturing = isNurturingRequired();
			// Forces the next setFocus to rebuild; until then isPageComplete returns true.
			nurturingSetup = false;
		}
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		// FillLayout lets the single question Group fill the whole page.
		container.setLayout(new FillLayout());
		setControl(container);
		container.addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) {
				// Runs when the page control is disposed and unregisters this page.
				AppController.getInstance().removeListener(ENurturePage.this);
			}
		});
	}
	
	public boolean shouldSkip() {
		return !needsNurturing;
	}
	
	/**
	 * Pairs a nested TEXT question with its question text; stored as the Text widget's data so
	 * updateOtherText can reach the question.
	 */
	class TextQuestion {
		MultipleChoiceQuestion mcq;
		String questionText;
		TextQuestion(MultipleChoiceQuestion mcq, String questionText) {
			this.mcq = mcq;
			this.questionText = questionText;
		}
	}
	
	private void createQuestions(IOffering offering, List questionsForSource, Composite parent, boolean needVerticalIndent) {
		// A null offering draws nothing, not even a title.
		if (offering == null) {
			return;
		}
		// Numbering restarts at 1 for each offering, matching the i+1 index that updateMessage
		// reports.
		createTitle(offering, parent, needVerticalIndent);
		for (int i = 0; i < questionsForSource.size(); ++i) {
			MultipleChoiceQuestion mcq = (MultipleChoiceQuestion)questionsForSource.get(i);
			// Binds the shared question to this offering; updateMessage and
			// createNurtureAnswersResponse read the offering back from it.
			mcq.setOffering(offering);
			
			StyledText question = new StyledText(parent, SWT.WRAP);
			// Produces text such as "2. " followed by the display text of the second question.
			question.setText(new StringBuffer().append(i+1).append(". ").append(mcq.getQuestion().displayText).toString()); //$NON-NLS-1$
			StyleRange style = new StyleRange();
			style.fontStyle = SWT.BOLD;
			// The bold style covers the whole question text.
			style.length = question.getText().length();
			question.setStyleRange(style);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalIndent = 20;
			gd.verticalIndent = 15;
			question.setLayoutData(gd);
			
			createMcqUi(parent, mcq);
		}
	}

	private void createTitle(IOffering offering, Composite parent, boolean needVerticalIndent) {
		String msg = NLS.bind(com.ibm.cic.author.ros.ui.Messages.ENurturePage_QuestionForOfferingTitle, offering.getName());
		
		StyledText titleForOffering = new StyledText(parent, SWT.WRAP);
		StyleRange style = new StyleRange();
		style.fontStyle = SWT.BOLD;
		style.length = msg.length();
		titleForOffering.setText(msg);
		titleForOffering.setStyleRange(style);
		titleForOffering.setEditable(false);
		// Only blocks after the first get a 30-pixel top gap, separating one source's questions
		// from the previous source's.
		if (needVerticalIndent) {
			GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
			gd.verticalIndent = 30;
			titleForOffering.setLayoutData(gd);
		}
	}
	
	private void createMcqUi(Composite parent, MultipleChoiceQuestion mcq) {
		// Two columns: a plain answer spans both, while an answer with a nested question takes one
		// column and its Text field takes the other.
		final Composite comp = new Composite(parent, 4);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginRight = 20;
		comp.setLayout(layout);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd1);
		
		List answers = mcq.getAnswers();
		
		for (int j = 0; j < answers.size(); ++j) {
			MultipleChoiceQuestion.LocaleSupport ls = (MultipleChoiceQuestion.LocaleSupport)answers.get(j);
			GridData answerGd;
			if (ls.mcq == null) {
				answerGd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
				answerGd.horizontalIndent = 30;
				answerGd.horizontalSpan = 2;
			} else {
				answerGd = new GridData();
				answerGd.horizontalIndent = 30;
			}
			final Button answer;
			// RADIO questions allow one answer; every other type is drawn as check boxes.
			if (mcq.getType() == MultipleChoiceQuestion.RADIO) {
				answer = new Button(comp, SWT.RADIO);
			} else {
				answer = new Button(comp, SWT.CHECK);
			}
			answer.setText(ls.displayText);
			// Carries the question on the button so the shared listener below can find it without
			// a lookup.
			answer.setData(mcq);
			answer.setLayoutData(answerGd);
			answer.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Button button = (Button)e.getSource();
					MultipleChoiceQuestion q = (MultipleChoiceQuestion)button.getData();
					// Finds the answer index by matching display text; the break means the first
					// answer with equal text is the one taken.
					for (int k = 0; k < q.getAnswers().size(); ++k) {
						MultipleChoiceQuestion.LocaleSupport support = 
							(MultipleChoiceQuestion.LocaleSupport)q.getAnswers().get(k);
						if (support.displayText.equals(button.getText())) {
							if (button.getSelection()) {
								// A radio clears earlier selections before adding, keeping a
								// single answer; check boxes accumulate indexes.
								if ((button.getStyle() & SWT.RADIO) > 0) {
									q.resetSelection();
								}
								q.addAnswer(k);
								Text text = (Text)otherRadioAndTextMap.get(button);
								if (text != null) {
									text.setEditable(true);
									text.setFocus();
								}
							} else {
								// When a radio loses its selection to another one, SWT fires an
								// event here too, so the old index is removed and its text field
								// made read-only, keeping its text.
								q.resetSelection(k);
								Text text = (Text)otherRadioAndTextMap.get(button);
								if (text != null) {
									text.setEditable(false);
								}
							}
							break;
						}
					}
					
					// Revalidates after every change so the wizard's Next and Finish buttons
					// follow the answers.
					updateMessage();
					getContainer().updateButtons();
				}
			});
			
			// free-text "other" answer
			if (ls.mcq != null && ls.mcq.getType() == MultipleChoiceQuestion.TEXT) {
				mcq = ls.mcq;
				//assume one answer
				ls = (MultipleChoiceQuestion.LocaleSupport)ls.mcq.getAnswers().get(0);
				// Single-line field that stays read-only until its owning answer button is
				// selected.
				Text text = new Text(comp, SWT.BORDER|SWT.SINGLE);
				text.setText(ls.displayText);
				text.setData(new TextQuestion(mcq, mcq.getQuestion().displayText));
				text.setEditable(false);
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				text.setLayoutData(gd);
				// Both typing and losing focus push the trimmed text into the nested question.
				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent ev) {
						updateOtherText(ev);
					}
				});
				text.addFocusListener(new FocusListener() {
					
					public void focusLost(FocusEvent ev) {
						updateOtherText(ev);
					}
					
					public void focusGained(FocusEvent ev) {
						Text w = (Text)ev.getSource();
						// Selecting all lets the user type over the preset text.
						w.selectAll();
						updateMessage();
						getContainer().updateButtons();
					}
				});
				otherRadioAndTextMap.put(answer, text);
			}
		}
	}

	/**
	 * Stores the trimmed text, e.g. "  other  " becomes "other", then revalidates the page.
	 */
	private void updateOtherText(TypedEvent ev) {
		Text w = (Text)ev.getSource();
		TextQuestion q = (TextQuestion)w.getData();
		q.mcq.setText(w.getText().trim());
		updateMessage();
		getContainer().updateButtons();
	}

	@Override
	protected void setFocus() {
		// The questions are built once for each selection. The page is rebuilt only after event
		// CONTENT_SECTION_CHANGED resets nurturingSetup, so coming back to the page keeps the
		// widgets and answers already given.
		if (!needsNurturing || nurturingSetup) {
			return;
		}
		// Both maps are refilled below, so leftovers from an earlier selection cannot show up.
		urlToNurtureDataMap.clear();
		repositoryOfferingsMap.clear();
		
		if (form != null) {
			form.dispose();
		}
		form = new Group(container, 4);
		form.setLayout(new GridLayout());

		// Must run before compileNurturingQuestions, which reads this map's keys.
		populateIwmRepositoryMap(repositoryOfferingsMap);
		compileNurturingQuestions();
		
		IContentVersion[] selection = fSelectionModel.getSelection();
		// Each source id gets one block, drawn for the first selected offering from it that has
		// questions; later offerings of the same source are skipped.
		Set sources = new HashSet();
		for (int i = 0; i < selection.length; ++i) {
			IOfferingOrFix offeringOrFix = selection[i].getOffering();
			if (offeringOrFix instanceof IOffering) {
				IOffering offering = (IOffering)offeringOrFix;
				String source = getSource(offering);
				if (source != null) {
					if (!sources.contains(source)) {
						List questionsForSource = getQuestionsForSource(source);
						if (!questionsForSource.isEmpty()) {
							// sources.size() > 0 is true for every block after the first, which
							// then gets the top gap.
							createQuestions(offering, questionsForSource, form, sources.size() > 0);
							sources.add(source);
						}
					}
				}
			}
		}
		sources.clear();
		updateMessage();
		
		// Set after building, so returning to the page exits early and keeps the answers.
		nurturingSetup = true;
		container.layout();
		// The parent is laid out as well so the page resizes to the new Group.
		container.getParent().layout();
	}
	
	/**
	 * Returns the list of the first NurtureData whose sources contain the id, in HashMap order; an
	 * empty list when no entry or no list matches.
	 */
	private List getQuestionsForSource(String source) {
		for (Iterator iterator = urlToNurtureDataMap.keySet().iterator(); iterator.hasNext();) {
			String url = (String)iterator.next();
			NurtureData data = (NurtureData)urlToNurtureDataMap.get(url);
			if (data.sources.contains(source)) {
				List list = (List)data.mcqs.get(source);
				return list == null ? Collections.EMPTY_LIST : list;
			}
		}
		return Collections.EMPTY_LIST;
	}
	

	/**
	 * Returns null for offerings without an IWM repository or served from a site repository, so
	 * setFocus draws nothing for them.
	 */
	private String getSource(IOffering offering) {
		IwmRepository iwmRepo = getIwmRepository(offering);
		if (iwmRepo == null) {
			return null;
		}
		if (isServedFromSiteRepository(offering)) {
			return null;
		}
		return iwmRepo.getOfferingSourceId();
	}

	/**
	 * Walks every question list; the first unanswered question sets an error naming its 1-based
	 * position in its list and its offering, e.g. "3" for the third. No questions at all is also
	 * an error, and only all-answered clears the message.
	 */
	void updateMessage() {
		boolean foundQuestion = false;
		for (Iterator iterator = urlToNurtureDataMap.keySet().iterator(); iterator.hasNext();) {
			String url = (String)iterator.next();
			NurtureData data = (NurtureData)urlToNurtureDataMap.get(url);
			
			for (Iterator itor = data.mcqs.keySet().iterator(); itor.hasNext();) {
				List list = (List)data.mcqs.get(itor.next());
				for (int i = 0; i < list.size(); ++i) {
					foundQuestion = true;
					MultipleChoiceQuestion mcq = (MultipleChoiceQuestion)list.get(i);
					if (!mcq.isAnswered()) {
						String msg = NLS.bind(
								com.ibm.cic.author.ros.ui.Messages.ENurturePage_QuestionNotAnsweredError,
								new Object[] {new Integer(i+1), mcq.getOffering().getName()});
						setMessage(msg, ERROR);
						return;
					}
				}
			}	
		}
		// With nothing to answer, the error keeps isPageComplete false.
		if (!foundQuestion) {
			setMessage(com.ibm.cic.author.ros.ui.Messages.ENurturePage_QuestionsNotAvailable, ERROR);
			return;
		}
		setMessage(""); //$NON-NLS-1$
	}

	@Override
	public void dispose() {
		// Runs the superclass disposal first, then clears this page's state.
		super.dispose();
		cleanup();
	}

	/**
	 * Clears the lists and maps shown and unregisters both listeners from AppController.
	 */
	private void cleanup() {
		nurturedOfferingsList.clear();
		repositoryOfferingsMap.clear();
		otherRadioAndTextMap.clear();
		
		AppController.getInstance().removeListener(this);
		AppController.getInstance().removeListener(iwmListener);	
	}
	
	/**
	 * Groups trimmed, non-empty source ids by questions URL so each URL is fetched once, e.g.
	 * repositories with sources s1 and s2 sharing URL U give one NurtureData with sources [s1, s2]
	 * and one fetch.
	 */
	private void compileNurturingQuestions() {
		
		List repositories = getRepositoryList();
		for (int i = 0; i < repositories.size(); ++i) {
			IwmRepository repo = (IwmRepository)repositories.get(i);
			String source = repo.getOfferingSourceId();
			if (source != null) {
				source = source.trim();
				if (source.length() > 0) {
					String nurturingQuestionsUrl = repo.getNurturingQuestionsUrl();
					NurtureData nurtureData = (NurtureData)urlToNurtureDataMap.get(nurturingQuestionsUrl);
					if (nurtureData == null) {
						nurtureData = new NurtureData();
						urlToNurtureDataMap.put(nurturingQuestionsUrl, nurtureData);
					}
					nurtureData.sources.add(source);
				}
			}
		}
			
		for (Iterator iterator = urlToNurtureDataMap.keySet().iterator(); iterator.hasNext();) {
			String url = (String)iterator.next();
			NurtureData nurtureData = (NurtureData)urlToNurtureDataMap.get(url);
			// The fetch returns source id to question list and replaces any earlier result.
			nurtureData.mcqs = IwmUtils.fetchNurtureQuestions(url, nurtureData.sources);
		}
	}
	
	/**
	 * Per questions URL: the source ids that use it and the questions fetched for them, keyed by
	 * source id.
	 */
	private class NurtureData {
		private List sources = new LinkedList();
		private Map mcqs;
	}
	
	/**
	 * Copies the repository keys in insertion order.
	 */
	private List getRepositoryList() {
		List list = new LinkedList();
		for (Iterator itor = repositoryOfferingsMap.keySet().iterator(); itor.hasNext();) {
			list.add(itor.next());
		}
		return list;	
	}
	
	/**
	 * Returns false when no selected offering has an IWM repository; otherwise true as soon as one
	 * offering's name is absent from nurturedOfferingsList.
	 */
	private boolean isNurturingRequired() {
		LinkedHashMap testRepositoryOfferingsMap = new LinkedHashMap();

		populateIwmRepositoryMap(testRepositoryOfferingsMap);
		
		if (testRepositoryOfferingsMap.size() == 0) {
			return false;
		}
		
		for (Iterator itor = testRepositoryOfferingsMap.keySet().iterator(); itor.hasNext();) {
			IwmRepository repository = (IwmRepository)itor.next();
			List list = (List)testRepositoryOfferingsMap.get(repository);
			if (list.isEmpty()) {
				continue;
			}
				
			for (int i = 0; i < list.size(); ++i) {
				IOffering offering = (IOffering)list.get(i);
				if (!nurturedOfferingsList.contains(offering.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Skips null entries, fixes, offerings without an IWM repository and site-served offerings;
	 * the rest are grouped by repository.
	 */
	private void populateIwmRepositoryMap(LinkedHashMap map) {
		IRepository repository;
		IOffering offering;
		IOfferingOrFix offeringOrFix;
		
		IContentVersion[] selected = fSelectionModel.getSelection();
		
		for (int i = 0; i < selected.length; ++i) {
		
			offeringOrFix = selected[i].getOffering();
			if (offeringOrFix == null) {
				continue;
			}
			
			if (!(offeringOrFix instanceof IOffering)) {
				continue;
			}
			
			offering = (IOffering)offeringOrFix;

			repository = getIwmRepository(offering);
			if (repository != null && !isServedFromSiteRepository(offering)) {
				addToRepositoryOfferingsMap(repository, offering, map);
			}
		}
	}
	
	/**
	 * Checks if the offering is served from a site repository.
	 */
	private boolean isServedFromSiteRepository(IOffering offering) {
		IRepository repository = getOfferingSourceRepository(offering);
		
		//TODO - We need a better way to do this check.
		if (repository != null) {
			if (repository.getAdapter(SiteRepository.class) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans every selected content's repository; update references are resolved with findUpdate
	 * and other offerings with findOffering, by identity and version. The first repository that
	 * resolves the offering is returned, or null when none does.
	 */
	private IRepository getOfferingSourceRepository(IOffering offering) {
		/* 
		 * this is a workaround to get access to the offering's IRepository object
		 * through the selected content, so we can check if the offering has been
		 * selected from a site repository
		 */
		IContentVersion[] content = fSelectionModel.getSelection();
		NullProgressMonitor monitor = new NullProgressMonitor();
		
		for (int i = 0; i < content.length; ++i) {
			IRepository repository = content[i].getSource().getRepository();
			if (offering instanceof OfferingReference && ((OfferingReference)offering).isUpdate()) {
				if (repository.findUpdate(offering.getIdentity(), offering.getVersion(), monitor) != null) {
					return repository;
				}
			} else if (repository.findOffering(offering.getIdentity(), offering.getVersion(), monitor) != null) {
				return repository;
			}
		}
		return null;
	}

	private void addToRepositoryOfferingsMap(IRepository repository, IOffering offering, LinkedHashMap map) {
		List list = (List)map.get(repository);
		if (list == null) {
			list = new LinkedList();
			map.put(repository, list);
		}
	
		// Duplicate offerings are kept out of each repository's list.
		if (!list.contains(offering)) {
			list.add(offering);
		}
	}

	/**
	 * True before setup so the wizard is not blocked; afterwards only an empty message of type
	 * NONE, which updateMessage sets when all questions are answered, completes the page.
	 */
	public boolean isPageComplete() {
		if (!nurturingSetup) {
			return true;
		}
		if (getMessageType() == NONE && "".equals(getMessage())) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Always returns OK; nothing is sent for a null offering, an offering without an IWM
	 * repository, or a repository without a notify URL.
	 */
	public IStatus beforeCopy(IOffering offering) {
		if (offering != null) {
			IwmRepository repository = getIwmRepository(offering);
			if (repository != null) {
				String url = repository.getNotifyNurtureAnswersUrl();
				if (url != null) {
					String source = repository.getOfferingSourceId();
					for (Iterator iterator = urlToNurtureDataMap.keySet().iterator(); iterator.hasNext();) {
						NurtureData data = (NurtureData)urlToNurtureDataMap.get(iterator.next());
						if (data.sources.contains(source)) {
							// The question list for this source is looked up by the source id from
							// the repository, not by the offering. Every offering of that source
							// sends the same answers to the notify URL; a missing entry sends none.
							List mcqs = (List)data.mcqs.get(source);
							String response = createResponse(source, mcqs == null ? Collections.EMPTY_LIST : mcqs);
							IwmUtils.sendMessage(url, response);
						}
					}
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Envelope start, then the question blocks, then the closing tag.
	 */
	private String createResponse(String source, List mcqs) {
		StringBuffer buf = new StringBuffer();
		createResponseBegin(buf, source);
		createNurtureAnswersResponse(buf, source, mcqs);
		buf.append(RESPONSE_TAG_END);
		return buf.toString();
	}

	/**
	 * Each property from Utils is written as key="value" followed by a line break; values are
	 * inserted as they are.
	 */
	private void createResponseBegin(StringBuffer buf, String source) {
		Properties properties = Utils.getIwmMessageProperties();
		buf
			.append(RESPONSE_TAG_BEGIN)
			.append(RESPONSE_TAG_SOURCE_ATTR).append(source).append("\""); //$NON-NLS-1$
		for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
			String key = (String)iterator.next();
			buf.append(" ")
				.append(key).append("=").append("\"").append(properties.getProperty(key)).append("\"")
				.append(CommonDef.EOL);
		}
		buf.append(RESPONSE_TAG_BEGIN_END).append(CommonDef.EOL);
	}

	/**
	 * Name and version are written once, before the first question, from that question's offering;
	 * an empty list gives just the envelope.
	 */
	private void createNurtureAnswersResponse(StringBuffer buf, String source, List mcqs) {
		for (int i = 0; i < mcqs.size(); ++i) {
			MultipleChoiceQuestion mcq = (MultipleChoiceQuestion)mcqs.get(i);
			
			if (i == 0) {
				buf
					.append(OFFERING_NAME_TAG_BEGIN)
						.append(mcq.getOffering().getName())
					.append(OFFERING_NAME_TAG_END)
					.append(CommonDef.EOL)
					.append(OFFERING_VERSION_TAG_BEGIN)
						.append(mcq.getOffering().getVersion())
					.append(OFFERING_VERSION_TAG_END)
					.append(CommonDef.EOL);
			}
			
			buf
				.append(MCQ_TAG_BEGIN)
					.append(mcq.getQuestionName())
				.append(MCQ_TAG_BEGIN_END)
				.append(CommonDef.EOL)
				.append(QUESTION_TAG_BEGIN)
					.append(mcq.getQuestion().value)
				.append(QUESTION_TAG_END)
				.append(CommonDef.EOL)
				.append(ANSWER_TAG_BEGIN); //$NON-NLS-1$

			// Selected indexes are joined with commas, e.g. indexes [0, 2] give "value0,value2".
			List selection = mcq.getSelection();
			for (int j = 0; j < selection.size(); ++j) {
				if (j > 0) {
					buf.append(","); //$NON-NLS-1$
				}
				Integer index = (Integer)selection.get(j);
				MultipleChoiceQuestion.LocaleSupport lc = (MultipleChoiceQuestion.LocaleSupport)mcq.getAnswers().get(index);
				// Plain answers send their value rather than the display text; a nested text
				// answer sends the user's text with CDATA escaping.
				if (lc.mcq == null) {
					buf.append(lc.value);
				} else {
					buf.append(escapeCData(lc.mcq.getText()));
				}
			}
			
			buf
				.append(ANSWER_TAG_END)
				.append(CommonDef.EOL)
				.append(MCQ_TAG_END)
				.append(CommonDef.EOL);
		}
	}

	// splits any "]]>" in user text so it cannot close the surrounding CDATA section
	private static String escapeCData(String text) {
		// For example "a]]>b" becomes "a]]]]><![CDATA[>b", which reads back as "a]]>b".
		return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Resolves the offering's IWM repository within the AppController group.
	 */
	public static IwmRepository getIwmRepository(IOffering offering) {
		return IwmUtils.getIwmRepository(AppController.getInstance().getGroup(), offering);
	}
}
