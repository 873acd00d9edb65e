package com.radaee.a;

/**
 * Stand-in for the PDF library's page-view type com.radaee.a.c, which is not served. It is named
 * only as a parameter of PDFReader.a_2's annotation event, which the stand-in reader never sends.
 */
public class c {
}
