/*
 * Gesture actions: eight pan directions, plus zoom in and zoom out.
 */
package com.albevel.ia.comp.listener

// 手势动作（云台方向与变倍）
enum class ActionType {
    UP, DOWN, LEFT, RIGHT, LEFT_UP, RIGHT_UP, LEFT_DOWN, RIGHT_DOWN, ZOOM_IN, ZOOM_OUT
}
