/*
 * Runs the search engine as a network server that maps command names to handler objects, and
 * starts the Lucene engine's periodic index scheduler. `initCommandMap` adds this server's
 * commands after the base class's own. A request name must match a registered name exactly, such
 * as the "Search" or "CommandNormalizeCategory" strings sent by `SearchEngineClient`. `main`
 * builds the server, calls `init`, and only then starts the scheduler.
 */
package com.evrinex.search.engine;

import com.evrinex.framework.net.NetServer;
import com.evrinex.search.engine.handlers.CommandGetCategoryByTerm;
import com.evrinex.search.engine.handlers.CommandGetDrillDowns;
import com.evrinex.search.engine.handlers.CommandGetStatistics;
import com.evrinex.search.engine.handlers.CommandGetTaxonomyNodes;
import com.evrinex.search.engine.handlers.CommandKeywordSearch;
import com.evrinex.search.engine.handlers.CommandNormalizeCategory;
import com.evrinex.search.engine.handlers.CommandSearchOld;
import com.evrinex.search.engine.handlers.CommandTaxonomyVersion;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.seek.search.engine.handlers.CommandFilters;
import com.evrinex.seek.search.engine.handlers.CommandGetAttributeInfo;
import com.evrinex.seek.search.engine.handlers.CommandSearch;
import com.evrinex.seek.search.engine.handlers.CommandSearchGroupBy;
import com.evrinex.seek.taxonomy.handlers.CommandGetAttributes;
import com.evrinex.seek.taxonomy.handlers.CommandGetChildren;
import com.evrinex.seek.taxonomy.handlers.CommandGetChildrenPruned;
import com.evrinex.seek.taxonomy.handlers.CommandGetParent;
import com.evrinex.seek.taxonomy.handlers.CommandGetPathPruned;
import com.evrinex.seek.taxonomy.handlers.CommandGetRoot;
import com.evrinex.seek.taxonomy.handlers.CommandGetSiblings;
import com.evrinex.seek.taxonomy.handlers.CommandGetSiblingsPruned;
import com.evrinex.seek.taxonomy.handlers.CommandGetTaxonomies;

/**
 * Search engine server. It runs as a server and processes
 * search queries.
 */
public class SearchEngineMain extends NetServer {

    /**
     * Add commands to the command map.
     */
    @Override
    protected void initCommandMap() {
        // The base class registers its commands first; the ones below are added after them.
        super.initCommandMap();

        //Old search
        registerCommand("SearchOld", new CommandSearchOld());

   	    // Target of `SearchEngineClient.getIndexStatistics`, which sends an empty payload.
   	    registerCommand("GetStats", new CommandGetStatistics());
        
        // Not sent by any method of `SearchEngineClient`.
        registerCommand("Kiss",new CommandKeywordSearch());

   	    registerCommand("GetDrillDowns", new CommandGetDrillDowns());
   	    registerCommand("TaxonomyVersion",new CommandTaxonomyVersion());
   	    registerCommand("GetCategoryByTerm", new CommandGetCategoryByTerm());
   	    registerCommand("GetTaxonomyNodes", new CommandGetTaxonomyNodes());
   	    // Registered under its full class-style name because the client sends exactly
   	    // "CommandNormalizeCategory".
   	    registerCommand("CommandNormalizeCategory", new CommandNormalizeCategory());
   		
        //Search Modules Handlers
        registerCommand ("Search", new CommandSearch() );
        // The commands from here down come from the taxonomy and seek handler packages, one
        // handler instance per name.
        registerCommand ("GetChildren", new CommandGetChildren() );
        registerCommand ("GetRoot", new CommandGetRoot() );
        registerCommand ("GetSiblings", new CommandGetSiblings() );
        registerCommand ("GetParent", new CommandGetParent() );
        registerCommand ("GetAttributes", new CommandGetAttributes() );
        registerCommand ("GetTaxonomies", new CommandGetTaxonomies() );
        registerCommand ("GetChildrenPruned", new CommandGetChildrenPruned() );
        registerCommand ("Filters", new CommandFilters() );
        registerCommand ("SearchGroupBy", new CommandSearchGroupBy() );
        registerCommand ("GetAttributeInfo", new CommandGetAttributeInfo() );
        registerCommand ("GetPathPruned", new CommandGetPathPruned() );
        registerCommand ("GetSiblingsPruned", new CommandGetSiblingsPruned() );
    }

    @Override
    protected void init() {
        // Only delegates to the base class; the override adds no behaviour.
        super.init();
    }

    /**
     * Main start up class.
     * 
     * @param argv
     */
    public static void main(String argv[]){
        //super initializer
        new SearchEngineMain().init();
        // Called only after `init()` on the new server has returned.
        LuceneSearchEngine.initPeriodicScheduler();
    }    
}
