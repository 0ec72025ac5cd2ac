/*
 * Callback for telling an implementer to refresh its displayed data.
 */
package com.sollevel.malith.naginimusic;

interface DataSetNotifier {

    void updateDataSet();

}
