/*
 * Builds the shared controllers at process start and stores them in ControllerRegistry, while the
 * provider serves no data. Android calls a provider's onCreate before Application.onCreate, so the
 * registry is filled before app code runs.
 */
package app.pivo.android.podsdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.pivo.android.sdk.controller.ControllerRegistry
import app.pivo.android.sdk.controller.LightController
import app.pivo.android.sdk.controller.MicController
import app.pivo.android.sdk.controller.PodController
import bluetooth.PairingManager
import ble.BluetoothController

class SdkContentProvider : ContentProvider() {

	override fun onCreate(): Boolean {
		// This must be set first because each constructor below is passed the registry's
		// application. The cast throws if the context is not an Application.
		ControllerRegistry.application = context as Application

		ControllerRegistry.scanController = BluetoothController(ControllerRegistry.application)
		ControllerRegistry.micController = MicController(ControllerRegistry.application)
		ControllerRegistry.lightController = LightController(ControllerRegistry.application)
		ControllerRegistry.podController = PodController(ControllerRegistry.application)

		ControllerRegistry.micPairing = PairingManager(ControllerRegistry.application)

		// Returning true reports the provider as loaded.
		return true
	}

	/**
	 * Every data operation, including getType, throws UnsupportedOperationException.
	 */
	override fun insert(uri: Uri, values: ContentValues?): Uri? {
		throw UnsupportedOperationException()
	}

	override fun query(
		uri: Uri,
		projection: Array<String>?,
		selection: String?,
		selectionArgs: Array<String>?,
		sortOrder: String?
	): Cursor? {
		throw UnsupportedOperationException()
	}

	override fun update(
		uri: Uri,
		values: ContentValues?,
		selection: String?,
		selectionArgs: Array<String>?
	): Int {
		throw UnsupportedOperationException()
	}

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
		throw UnsupportedOperationException()
	}

	override fun getType(uri: Uri): String {
		throw UnsupportedOperationException()
	}
}
