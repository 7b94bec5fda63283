package com.evrinex.search.indexer.boost;

import com.evrinex.framework.util.PropertiesManager;

/**
 * Configured from a property of the form "enabled,contribution,max". When the property is absent
 * the booster is disabled.
 */
public abstract class AbstractBooster implements IBooster {
  private static final String DEFAULT_PROPERTIES = "false,0,0";
  /**
   * Enables or disables boosting
   */
  protected boolean enabled = false;
  /**
   * weight of dampening against all other boosters
   * This is the total weight that this booster will add.
   */
  protected float contribution = 0.0f;
  /**
   * For normalizing boost
   * Max for the given feature.
   */
  protected int max = 0;

  /**
   * 
   * @param property
   *          property for configuring booster
   */
  public AbstractBooster(String property) {
    String properties = PropertiesManager.getProperties().getProperty(property, DEFAULT_PROPERTIES);
    String[] props = properties.split(",");

    if (props != null && props.length > 0) {
      this.enabled = Boolean.parseBoolean(props[0]);      
    }        
    
    // When disabled, contribution and max stay 0, so getBoostByContribution always returns 0. A
    // number that cannot be parsed throws from the constructor.
    if (this.enabled) {
      if (props.length > 1) {
        this.contribution = Float.parseFloat(props[1]);
      }
  
      if (props.length > 2) {
        this.max = Integer.parseInt(props[2]);
      }
    }       
  }

  public boolean isEnabled() {
    return enabled;
  }

  public float getContribution() {
    return this.contribution;
  }

  public int getMax() {
    return this.max;
  }

  protected int getBoostByMax(int addBoost) {
    if (addBoost > getMax()) {
      return getMax();
    } else {
      return addBoost;
    }
  }

  /**
   * Scales a count capped at max to at most the contribution. For example, with "true,2.0,10", a
   * count of 5 gives 5 * (2.0 / 10) = 1.0. The zero check avoids dividing by a max of 0.
   */
  protected float getBoostByContribution(int addBoost) {
    if (addBoost == 0 || getMax() == 0) {
      return 0;
    }
    return addBoost * (getContribution() / getMax());
  }

}
