/*
 * Scores an entry by the design-file extensions in its links. RFA, RVG/RVT and DWG counts are each
 * capped at max and weighted. The result is scaled by how many distinct extensions appear, capped
 * at the spread setting. With non-negative weights the result runs from 0 up to the contribution.
 */
package com.evrinex.search.indexer.boost;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.indexer.LinkFormatter;
import com.evrinex.seek.common.entry.Entry;

import java.util.HashMap;
import java.util.List;

public class DownloadBooster extends AbstractBooster {

    private float weightRFA = 0;
    private float weightRVGRVT = 0;
    private float weightDWG = 0;
    private float fileTypeSpread = 0;

    public DownloadBooster(String property) {
        super(property);
        // The weights and spread are read as int properties and held as floats for the division
        // below.
        weightRFA = PropertiesManager.getProperties().getIntProperty("com.evrinex.indexer.booster.downloads.weight.rfa", 4);
        weightRVGRVT = PropertiesManager.getProperties().getIntProperty("com.evrinex.indexer.booster.downloads.weight.rvgrvt", 2);
        weightDWG = PropertiesManager.getProperties().getIntProperty("com.evrinex.indexer.booster.downloads.weight.dwg", 1);
        fileTypeSpread = PropertiesManager.getProperties().getIntProperty("com.evrinex.indexer.booster.downloads.weight.spread", 6);
    }
    
    
    /**
     * Calculate download booster value
     */
    public float getBoost(Entry entry) {
        float extensionBoost = 0;
        HashMap<String,String> extensionEnum = new HashMap<String,String>();
        float nRFA=0;
        float nRVGT=0;
        float nDWG=0;
        float nOther=0;
        float nTotal=0;
        float nClampedTotal=0;
        float nADSKFormat=0;
        float nClampedRFA=0;
        float nClampedRVGT=0;
        float nClampedDWG=0;
        float nClampedExtensionEnum=0;
        
        // Map enumerating file extensions so we are able to find a count of distinctive file extension occurrences 
        
        // Generate array of extensions
        if (entry.getLinks() != null) {
            List<String> extensions = LinkFormatter.extractDesignFileExtensions(entry.getLinks());
            
            // Extract information from file if any was found
            if (!extensions.isEmpty()) {
                for (String extn: extensions) {
                    // Keys are the raw extension strings, so "RFA" and "rfa" count as two distinct
                    // types, even though the counts below ignore case. Extensions outside the
                    // three groups still add to this spread.
                    extensionEnum.put(extn,"");
                    
                    // Generate count 
                    if(extn.equalsIgnoreCase("rfa")) {
                        nRFA++;
                        nADSKFormat++;
                    }
                    else if(extn.equalsIgnoreCase("rvg") || extn.equalsIgnoreCase("rvt")){
                        nRVGT++;
                        nADSKFormat++;
                    }
                    else if(extn.equalsIgnoreCase("dwg")) {
                        nDWG++;
                        nADSKFormat++;
                    }
                    else
                        nOther++;
                    
                    // Generate total occurrence count
                    nTotal++;
                }
            }
        }
        
        
        // Calculating clamped values
        nClampedRFA = Math.min(nRFA,getMax());
        nClampedRVGT = Math.min(nRVGT,getMax());
        nClampedDWG = Math.min(nDWG,getMax());
        // Each distinct extension adds to the spread multiplier until fileTypeSpread is reached.
        nClampedExtensionEnum = Math.min(extensionEnum.size(),fileTypeSpread);
        nClampedTotal = Math.min(nClampedRFA + nClampedRVGT + nClampedDWG, 3*getMax());
        
        
        // A max of 0 clamps every count to 0. That lands here and avoids dividing by zero below.
        if (nClampedTotal==0) {
            extensionBoost = 0;
        } else {
            // For example, with weights 4, 2 and 1, spread 6, max 3, contribution 1 and extensions
            // rfa, rfa, dwg, pdf: 1 × (4×2 + 1×1) × 3 / (7 × 6 × 3) = 27/126 ≈ 0.214.
            extensionBoost = this.getContribution() * (weightRFA * nClampedRFA + weightRVGRVT * nClampedRVGT + weightDWG * nClampedDWG) * nClampedExtensionEnum/((weightRFA + weightRVGRVT + weightDWG)*fileTypeSpread*getMax());
        }
        
        return extensionBoost;    
    }
         
}
