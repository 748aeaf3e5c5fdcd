/*
 * Contract for turning an incoming Intent into the sync commands to run for it.
 */
package com.yandex.auth.sync.command;

import android.content.Intent;

import java.util.Collection;

public interface CommandParser {
	public Collection<SyncCommand> parse(Intent intent);
}
