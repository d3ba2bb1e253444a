/* Stand-in of the outside library's class, written for this project from its callers: one "About you" question of the IWM questionnaire (a notification and questionnaire service, here a plain local file). */
package com.ibm.cic.common.core.iwm.internal.model;

import com.ibm.cic.common.core.model.IOffering;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceQuestion {

	public static final int RADIO = 0;
	public static final int CHECK = 1;
	public static final int TEXT = 2;

	/** A text shown to the user and the value sent back; mcq is the free-text question of an "other" answer. */
	public static class LocaleSupport {
		public MultipleChoiceQuestion mcq;
		public String displayText;
		public String value;

		public LocaleSupport(MultipleChoiceQuestion mcq, String displayText, String value) {
			this.mcq = mcq;
			this.displayText = displayText;
			this.value = value;
		}
	}

	private final String name;
	private final int type;
	private final LocaleSupport question;
	private final List<LocaleSupport> answers = new ArrayList<LocaleSupport>();
	private final List<Integer> selection = new ArrayList<Integer>();
	private String text;
	private IOffering offering;

	public MultipleChoiceQuestion(String name, int type, String displayText, String value) {
		this.name = name;
		this.type = type;
		this.question = new LocaleSupport(null, displayText, value);
	}

	public String getQuestionName() {
		return name;
	}

	/** 0 radio buttons, 1 check boxes, 2 free text. */
	public int getType() {
		return type;
	}

	public LocaleSupport getQuestion() {
		return question;
	}

	/** The answers (LocaleSupport), in file order. */
	public List<LocaleSupport> getAnswers() {
		return answers;
	}

	public void setOffering(IOffering offering) {
		this.offering = offering;
	}

	public IOffering getOffering() {
		return offering;
	}

	/** Indexes of the selected answers, in the order they were selected. */
	public List<Integer> getSelection() {
		return selection;
	}

	public void addAnswer(int index) {
		if (!selection.contains(index)) {
			selection.add(index);
		}
	}

	public void resetSelection() {
		selection.clear();
	}

	public void resetSelection(int index) {
		selection.remove(Integer.valueOf(index));
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** Free text: some text given; choice: an answer selected, and the text of a selected "other" answer given. */
	public boolean isAnswered() {
		if (type == TEXT) {
			return text != null && text.trim().length() > 0;
		}
		if (selection.isEmpty()) {
			return false;
		}
		for (Integer i : selection) {
			MultipleChoiceQuestion other = answers.get(i).mcq;
			if (other != null && !other.isAnswered()) {
				return false;
			}
		}
		return true;
	}
}
