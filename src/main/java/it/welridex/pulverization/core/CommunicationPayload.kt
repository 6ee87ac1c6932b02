package it.welridex.pulverization.core

/**
 * It represents what will be sent through the network.
 * The implementation of this interface could be a simple class that represents a custom DataType
 * or a binary output of a serialization process (i.e. JsonString, ProtobufBytes).
 */
interface CommunicationPayload
