/*
 * Declares an empty interface that adds no methods beyond those inherited from RHandler.
 */
package com.esri.client.app.insights;

import com.esri.rf.RHandler;

public interface InsightsHandler extends RHandler {

}
