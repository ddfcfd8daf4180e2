package com.dalmetia.ricedonate.framework.widgets.pulltofresh;

public class PullToRefreshTypes {

	/**
	 * The State variables that PullToRefresh can be in
	 */
	public static enum RefreshState {

		/**
		 * 初始状态
		 */
		RESET(0x0),

		/**
		 * 下拉高度小于headerLoadingView高度时的状态
		 */
		PULL_TO_REFRESH(0x1),

		/**
		 * 下拉高度超过headerLoadingView高度时的状态
		 */
		RELEASE_TO_REFRESH(0x2),

		/**
		 * 下拉刷新正在进行的状态
		 */
		REFRESHING(0x8),

		/**
		 * PullToRefresh主动调用refresh时的状态
		 */
		MANUAL_REFRESHING(0x9);

		/**
		 * Maps an int to a specific state.
		 * 
		 * @param stateInt
		 *            - int to map a State to
		 * @return State that stateInt maps to
		 */
		public static RefreshState fromValue(int stateInt) {
			// Unmatched ints, such as 3 or 4 to 7, map to RESET.
			for (RefreshState value : RefreshState.values()) {
                if (value.getValue() == stateInt) {
                    return value;
                }
			}

			// If we get here then we didn't have a matching State...
			return RESET;
		}

		private int value = 0x0;

		RefreshState(int value) {
			this.value = value;
		}

		/**
		 * Package-private; the ints are only used inside this package.
		 */
		int getValue() {
			return value;
		}

	}

	/**
	 * Directions in which the view may be pulled to refresh
	 */
	public static enum PullMode {

		/**
		 * Disables Pull-to-Refresh gesture.
		 */
		DISABLED(0x0),

		/**
		 * Only allow the user to Pull from the start of the Refreshable View to
		 * refresh.
		 */
		PULL_DOWN_TO_REFRESH(0x1),

		/**
		 * Only allow the user to Pull from the end of the Refreshable View to
		 * refresh.
		 */
		PULL_UP_TO_REFRESH(0x2),

		/**
		 * Allow the user to both Pull Down from the start and Pull Up from the
		 * end to refresh.
		 */
		BOTH(0x3);

		/**
		 * Maps an int to a specific mode.
		 *
		 * @param modeInt
		 *            - int to map a MODE to
		 * @return MODE that modeInt maps to
		 */
		public static PullMode fromValue(int modeInt) {
			// Unmatched ints, for example 7, map to PULL_DOWN_TO_REFRESH.
			for (PullMode value : PullMode.values()) {
                if (value.getValue() == modeInt) {
                    return value;
                }
			}

			// If not, return default
			return PULL_DOWN_TO_REFRESH;
		}

		private int value = 0x0;

		PullMode(int value) {
			this.value = value;
		}

		/**
		 * @return true if the mode permits pulling down to refresh
		 */
		boolean showsPullDown() {
			// DISABLED returns false here and in showsPullUp().
			return (this == PULL_DOWN_TO_REFRESH || this == BOTH);
		}

		/**
		 * @return true if the mode permits pulling up to refresh
		 */
		boolean showsPullUp() {
			return (this == PULL_UP_TO_REFRESH || this == BOTH);
		}

		int getValue() {
			return value;
		}

	}
}
