/*
 * Adds nothing to ApiResponse; parse fills only the status and top-level errors.
 */
package com.yandex.auth.reg.data;

@SuppressWarnings({"EmptyClass"})
public final class VoidApiResponse extends ApiResponse {
}
