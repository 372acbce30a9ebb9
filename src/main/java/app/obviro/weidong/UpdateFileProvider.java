/*
 * Declares the app's file provider, adding nothing to BaseFileProvider.
 */
package app.obviro.weidong;

import app.provider.BaseFileProvider;

public final class UpdateFileProvider extends BaseFileProvider {}
