/*
 * Lists four auth steps, Phone, BioData, Otp and App, in declaration order.
 */
package com.jalbetix.audioengineers.ui.screens

enum class AuthStep { Phone, BioData, Otp, App }
