/*
 * Splits XML text into comment and tag partitions for coloring, using three multi-line rules that
 * are tried in order. Each rule's token type names the partition of the matched text. Text that no
 * rule matches stays default content.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.text;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Partitions XML text into comments and tags; processing instructions, the XML declaration and
 * DOCTYPE are tags too. The rest, CDATA sections included, is default content.
 */
public class XMLPartitionScanner extends RuleBasedPartitionScanner {
    public static final String XML_COMMENT = "__xml_comment"; //$NON-NLS-1$
    public static final String XML_TAG = "__xml_tag"; //$NON-NLS-1$
    /**
     * A CDATA section is read as one token, so that its '<' and '>' open no tag. No partitioner
     * declares this type, so the section stays in the default partition.
     */
    private static final String XML_CDATA = "__xml_cdata"; //$NON-NLS-1$

    public XMLPartitionScanner() {
        // Each content type has a single rule, as resuming inside a partition picks the first rule
        // of its type.
        setPredicateRules(new IPredicateRule[] {
            new MultiLineRule("<!--", "-->", new Token(XML_COMMENT)), //$NON-NLS-1$ //$NON-NLS-2$
            new MultiLineRule("<![CDATA[", "]]>", new Token(XML_CDATA)), //$NON-NLS-1$ //$NON-NLS-2$
            new MultiLineRule("<", ">", new Token(XML_TAG)) //$NON-NLS-1$ //$NON-NLS-2$
        });
    }
}
