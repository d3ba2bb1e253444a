/* Replacement of the outside library's interface, written for this project from its callers: the common UI constants (super-interface only). */
package com.ibm.cic.common.ui.internal;

public interface ICommonUIConstants {
}
