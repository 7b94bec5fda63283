package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.search.indexer.template.model.IndexField;
import com.evrinex.seek.common.entry.Entry;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;

/* custom handler to get field value which requires calculation with multiple parts */
public interface ICustomIndexFieldHandler {
    /**
     * Unlike extractors, handlers also get the document being built and can read its fields or add
     * new ones.
     */
    String handle(Entry entry, PerFieldAnalyzerWrapper analyzer, Document doc,
            IndexField indexField);
}
