package com.priderel.vws

import tourguide.tourguide.ToolTip

/**
 * The attendance screen's tool tip.
 */
class Tool : ToolTip()
