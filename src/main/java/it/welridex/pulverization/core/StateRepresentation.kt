package it.welridex.pulverization.core

/**
 * A type representing a model for the pulverized component state.
 * The implementation must guarantee that the model is completely serializable and cloneable.
 *
 * There are no constraints in the field of the model so this class can represents a complex state with multiple fields.
 */
interface StateRepresentation
