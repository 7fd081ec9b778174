package unnamed

import com.evlania.bird.view.PositionTabView

/**
 * The pointer position. BirdSpec.pointerPosition holds PositionTabView.Position ordinals, so this
 * is that enum: Left, Center, Right.
 */
typealias Alignment = PositionTabView.Position
