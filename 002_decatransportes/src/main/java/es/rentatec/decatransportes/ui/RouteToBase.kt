package es.rentatec.decatransportes.ui
