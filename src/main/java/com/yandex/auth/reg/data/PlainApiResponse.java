/*
 * Uses ApiResponse unchanged; an "ok" reply parses no extra fields.
 */
package com.yandex.auth.reg.data;

@SuppressWarnings({"NoopMethodInAbstractClass"})
public class PlainApiResponse extends ApiResponse {

}
