/*
 * Fragment base that adds no members or behaviour of its own to MBaseFragment.
 */
package com.dalmetia.ricedonate.im.info.page;

import com.dalmetia.ricedonate.app.MBaseFragment;

public class InfoPageBase extends MBaseFragment {

}
