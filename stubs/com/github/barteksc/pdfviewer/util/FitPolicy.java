/*
 * Stand-in for com.github.barteksc.pdfviewer.util.FitPolicy (barteksc android-pdf-viewer isn't served):
 * how PDFView scales a page. BOTH: the whole page fits the view's width and height.
 */
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}
