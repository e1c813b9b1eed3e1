# AWS network shared by a deployment's machines: the variables the cloud manager writes to
# terraform.tfvars (a key reaches it only if declared here). The run makes the network of
# <Label>-<Tag> and writes OutputFile as a variable file for the machines' runs: VPCId = "<id>"

variable "Label" {}
variable "Tag" {}
variable "Region" {}
variable "Credentials" {}
variable "OutputFile" {}
