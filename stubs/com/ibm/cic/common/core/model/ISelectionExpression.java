/* Replacement of the outside library's class, written for this project from its callers: the selector ids that select an installable unit. */
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.IStatus;

public interface ISelectionExpression {
	/** Asks the context about every selector id of the expression; OK when all are OK. */
	IStatus evaluate(EvaluationContext context);

	public interface EvaluationContext {
		boolean canEvaluatePredefineds();

		IStatus evaluate(String selectorId, String selectorValue);

		boolean mustIgnoreBundles();
	}
}
