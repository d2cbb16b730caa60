/*
 * Callback that sets the model's filter to the option fixed at construction.
 */
package com.fendaza.anouk.features.patients

class PatientFilterSelection(
    private val model: PatientsModel,
    private val option: PatientFilter,
) : () -> Unit {
    override fun invoke() {
        model.filter = option
    }
}
