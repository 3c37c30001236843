package syrorio.doip.server;

import syrorio.doip.codec.bean.DoOp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// marks the handler method that answers an operation
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Op {
    /**
     * Kept at runtime so DoServerHandler can find it by reflection.
     */
    DoOp op();
}
