/* Stand-in of the outside library's type, written for this project from its callers: a repository whose repository.config names an IWM questions address and answers address (the IWM server is a notification and questionnaire service; here plain local files). Made by IwmUtils.getIwmRepository. */
package com.ibm.cic.common.core.iwm.internal.model;

import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.IRepository;

import java.util.Properties;

public interface IwmRepository extends IRepository {

	/** iwm.sourceId of repository.config (may be null). */
	String getOfferingSourceId();

	/** iwm.questionsUrl: a file path or file: URL (relative paths are resolved against the repository folder). */
	String getNurturingQuestionsUrl();

	/** iwm.answersUrl: the file answers and notifications are appended to. */
	String getNotifyNurtureAnswersUrl();

	void notifyBeginFetch(IOffering offering, String message, Properties properties);

	void notifyFetchComplete(IOffering offering, String message, String status, long size, long totalSize,
			Properties properties);
}
