// Placeholder for the OM SDK JS service: the real omsdk_v1 script is the Open Measurement library's own and is not served.
