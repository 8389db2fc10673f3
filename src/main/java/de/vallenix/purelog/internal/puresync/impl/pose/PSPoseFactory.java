package de.vallenix.purelog.internal.puresync.impl.pose;

import de.vallenix.purelog.internal.puresync.render.PSPose;

/**
 * Plattformpaket: Fabrik für {@link PSPose}.
 */
public interface PSPoseFactory {
    PSPose createEmpty();

    PSPose wrapPose(Object nativePose);

    /**
     * Hilfsfunktion für die Plattform-Module: PSPose → nativer Pose (z. B. MatrixStack).
     */
    static Object unwrapNativePose(PSPose pose) {
        // Returns null for null input and for any PSPose not created by PSPoseFactoryImpl.
        if (pose == null) return null;
        if (pose instanceof PSPoseFactoryImpl.PSPoseImpl) {
            return ((PSPoseFactoryImpl.PSPoseImpl) pose).inner;
        }
        return null;
    }
}
