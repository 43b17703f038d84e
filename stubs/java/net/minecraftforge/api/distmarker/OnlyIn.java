// Stand-in for Forge's @OnlyIn marker; the stand-in host runs both sides in one JVM, so it is only a marker.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnlyIn {
    Dist value();
}
